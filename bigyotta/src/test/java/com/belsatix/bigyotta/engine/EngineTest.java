package com.belsatix.bigyotta.engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.belsatix.bigyotta.TestServers;
import com.belsatix.bigyotta.client.common.model.response.AuthenticationStatus;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.events.ReactorEventHandler;
import com.belsatix.bigyotta.client.core.file.handlers.IRegistrationHandler;
import com.belsatix.bigyotta.client.core.file.selector.UploadSelector;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.StandIn;

/**
 * The engine as the headless server's Spring configuration joins it, against the stand-in; logged in as the stand-in's
 * first account, uploads started as the programs start them (upload selector, then reactor events).
 */
abstract class EngineTest {

    static final String EMAIL = "demo@bigyotta.test";
    /**
     * Equals the 64 * 1024 that TestServers passes to StandIn.start.
     */
    static final int BDU_SIZE = 64 * 1024;
    /** Statuses published for each upload, in order */
    private static final Map<Long, List<FileUploadStatus>> STATUSES = new ConcurrentHashMap<>();
    private static ConfigurableApplicationContext context;
    static StandIn standIn;
    static ReactorEventHandler reactor;

    @TempDir
    static Path dir;

    @BeforeAll
    static synchronized void startEngineAndLogIn() {
        // Subscribes only on the first run; a subscriber added for each class would record every
        // status more than once.
        if (context == null) {
            context = TestServers.headless();
            standIn = TestServers.standIn();
            reactor = bean(ReactorEventHandler.class);
            reactor.subscribe(EventChannels.FILE_STATUS_UPDATE_CHANNEL, event -> {
                UploadEntity upload = (UploadEntity) event.getData();
                // uf_status is an index into FileUploadStatus.values(). The list is copy-on-write
                // because events are added from other threads while tests read it.
                STATUSES.computeIfAbsent(upload.getUf_id(), id -> new CopyOnWriteArrayList<>())
                        .add(FileUploadStatus.values()[upload.getUf_status()]);
            });
        }
        // Logging in for each class makes EMAIL the engine's account again, whoever signed in
        // before.
        assertThat(bean(IRegistrationHandler.class).login(EMAIL, "secret")).isEqualTo(AuthenticationStatus.SUCCESS);
    }

    static <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    static Path file(int size) throws IOException {
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        return Files.write(dir.resolve("engine-" + UUID.randomUUID() + ".fastq"), data);
    }

    /** Starts the upload of a local file as the programs do; returns its id */
    static long upload(Path file) {
        List<UploadEntity> uploads = bean(UploadSelector.class).select(List.of(file.toFile()));
        reactor.publish(EventChannels.CREATE_LOCAL_FILE_UPLOAD_CHANNEL, uploads);
        // Only one file is selected, so the first entity is its upload.
        return uploads.get(0).getUf_id();
    }

    static FileUploadStatus status(long id) {
        // Reads the stored row on each call, not the recorded events.
        return FileUploadStatus.values()[bean(UploadDao.class).find(id).getUf_status()];
    }

    /** The statuses published for an upload, repeats in a row counted once */
    static List<FileUploadStatus> statuses(long id) {
        List<FileUploadStatus> statuses = new ArrayList<>();
        // Example: recorded A, A, B, A gives A, B, A.
        STATUSES.getOrDefault(id, List.of()).stream()
                .filter(status -> statuses.isEmpty() || statuses.get(statuses.size() - 1) != status)
                .forEach(statuses::add);
        return statuses;
    }

    static int received(Path file) {
        byte[] received = standIn.receivedFile(file.toString());
        return received == null ? 0 : received.length;
    }

    static void assertDelivered(Path file, long id) throws IOException {
        await(90, () -> status(id) == FileUploadStatus.SUCCESSFUL);
        assertThat(standIn.receivedFile(file.toString())).isEqualTo(Files.readAllBytes(file));
    }

    static void await(int seconds, BooleanSupplier condition) {
        // The long multiplication avoids int overflow: 90 s is 90 000 000 000 ns. nanoTime is not
        // affected by changes of the wall clock.
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; !condition.getAsBoolean(); sleep(100)) {
            if (System.nanoTime() > end) {
                fail("Not so within " + seconds + " s");
            }
        }
    }

    /** Waits until the bytes the stand-in holds of the file stay the same for 2 s; returns their count */
    static int steady(Path file) {
        // At most 15 tries of 2 s, about 30 s, before failing.
        for (int tries = 0; tries < 15; tries++) {
            int before = received(file);
            sleep(2000);
            if (received(file) == before) {
                return before;
            }
        }
        // fail always throws; its generic return only satisfies the int return type.
        return fail("The transfer of " + file + " goes on");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static int closedPort() throws IOException {
        // The socket is closed on return, so nothing listens on that port afterwards and
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Until closed, HTTP requests to that path of any host go through a closed port: the server doesn't answer them */
    static AutoCloseable unreachable(String path) throws IOException {
        Proxy closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", closedPort()));
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only an exact path match goes through the closed port; every other URI goes to
                // the previous selector.
                return path.equals(uri.getPath()) ? List.of(closed) : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Closing restores the selector captured here, so nested calls must be closed in reverse
        // order.
        return () -> ProxySelector.setDefault(previous);
    }
}

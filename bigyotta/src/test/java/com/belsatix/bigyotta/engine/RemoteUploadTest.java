package com.belsatix.bigyotta.engine;

import static org.assertj.core.api.Assertions.assertThat;

import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.model.ProgressUpdateEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.factory.UploadEntityFactory;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RemoteUploadTest extends EngineTest {

    /** Starts the upload of a URL as the programs do; returns its id */
    private static long remoteUpload(String url) {
        UploadEntity upload = UploadEntityFactory.createRemoteUpload(bean(ApplicationSpecificParamsHandler.class).getUid(), url);
        reactor.publish(EventChannels.CREATE_REMOTE_FILE_UPLOAD_CHANNEL, upload);
        return upload.getUf_id();
    }

    /** Starts a server here that serves data at every path and notes the paths asked for with HEAD */
    private static HttpServer serve(byte[] data, List<String> heads) throws IOException {
        // Port 0 lets the system pick a free port, read back later through getAddress; backlog 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (head) {
                heads.add(exchange.getRequestURI().getPath());
            }
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            // A length of -1 sends no body for HEAD; otherwise the body is exactly data.length
            // bytes, matching the Content-Length set above.
            exchange.sendResponseHeaders(200, head ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // HEAD still writes an empty array, so both methods close the stream the same way.
                out.write(head ? new byte[0] : data);
            }
        });
        server.start();
        return server;
    }

    @Test
    void urlServedHereIsImportedByTheController() throws Exception {
        Path file = file(200_000);
        byte[] data = Files.readAllBytes(file);
        HttpServer server = serve(data, new CopyOnWriteArrayList<>());
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/" + file.getFileName();
            long id = remoteUpload(url);
            // Checked straight after publishing, so the token must already be stored by the time
            // publish returns.
            assertThat(bean(UploadDao.class).find(id).getUf_upload_token()).isNotNull();
            await(60, () -> status(id) == FileUploadStatus.SUCCESSFUL);
            assertThat(standIn.receivedFile(url)).isEqualTo(data);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void redirectedUrlIsImportedWithTheHeadersOfItsTarget() throws Exception {
        Path file = file(200_000);
        byte[] data = Files.readAllBytes(file);
        List<String> heads = new CopyOnWriteArrayList<>();
        HttpServer server = serve(data, heads);
        // The more specific /moved/ context wins over / for paths under it and answers 302 with no
        // body, pointing at the same file name at the root.
        server.createContext("/moved/", exchange -> {
            exchange.getResponseHeaders().set("Location", "/" + file.getFileName());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/moved/" + file.getFileName();
            long id = remoteUpload(url);
            // Only the root context records HEADs, so this shows the client probed the redirect
            // target exactly once.
            assertThat(heads).containsExactly("/" + file.getFileName());
            // Waiting for the status to leave the queued and running states, then asserting
            // SUCCESSFUL, makes a failure report its real status rather than a timeout.
            await(60, () -> status(id) != FileUploadStatus.IN_QUEUE && status(id) != FileUploadStatus.IN_PROGRESS);
            assertThat(status(id)).isEqualTo(FileUploadStatus.SUCCESSFUL);
            assertThat(standIn.receivedFile(url)).isEqualTo(data);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void progressPolledTwiceIsCountedOnce() throws Exception {
        Map<Long, List<Long>> progress = new ConcurrentHashMap<>();
        // The events can be delivered off the test thread, so the map and lists are concurrent
        // types; each update's byte count is kept per file id.
        reactor.subscribe(EventChannels.FILE_TRANSFER_UPDATE_CHANNEL, event -> {
            ProgressUpdateEntity update = (ProgressUpdateEntity) event.getData();
            progress.computeIfAbsent(update.getFileId(), fileId -> new CopyOnWriteArrayList<>()).add(update.getBytesTransferred());
        });
        Path file = file(200_000);
        byte[] data = Files.readAllBytes(file);
        CountDownLatch polledTwice = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    // half of the file, then the rest once the client polled the progress twice
                    out.write(data, 0, data.length / 2);
                    out.flush();
                    polledTwice.await(60, TimeUnit.SECONDS);
                    out.write(data, data.length / 2, data.length - data.length / 2);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/" + file.getFileName();
            long id = remoteUpload(url);
            await(60, () -> progress.getOrDefault(id, List.of()).size() >= 2);
            // The sum must equal the stored transferred bytes, so updates are increments and a
            // second poll at the same position adds nothing: 100,000 then 0 sums to 100,000, not
            // 200,000.
            long counted = progress.get(id).stream().mapToLong(Long::longValue).sum();
            assertThat(counted).isEqualTo(bean(UploadDao.class).find(id).getUf_bytes_transfered()).isPositive();
            // Releases the second half of the body so the import can finish.
            polledTwice.countDown();
            await(60, () -> status(id) == FileUploadStatus.SUCCESSFUL);
            assertThat(standIn.receivedFile(url)).isEqualTo(data);
        } finally {
            // Counting down again frees a server thread still waiting if an assertion failed;
            // counting down a latch already at zero does nothing.
            polledTwice.countDown();
            server.stop(0);
        }
    }

    @Test
    void urlThatDoesNotAnswerFails() throws Exception {
        long id = remoteUpload("http://localhost:" + closedPort() + "/sample.vcf");
        // Status is checked at once, without await, so the failure must be stored by the time
        // publish returns.
        assertThat(status(id)).isEqualTo(FileUploadStatus.FAILED);
    }
}

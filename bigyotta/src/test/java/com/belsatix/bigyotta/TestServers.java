package com.belsatix.bigyotta;

import com.belsatix.bigyotta.client.core.utils.PathHelper;
import com.belsatix.bigyotta.rest.HeadlessModeApp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.StandIn;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts, once per test JVM, the stand-in for the outside servers on standin.port (where surefire's settings
 * point the engine) and then the headless server on headless.port, as HeadlessModeApp.main does.
 */
public final class TestServers {

    /**
     * Integer.getInteger returns null when headless.port is unset, and unboxing it then fails
     * class initialization, so the property is required.
     */
    public static final int HEADLESS_PORT = Integer.getInteger("headless.port");
    public static final String HEADLESS_URL = "http://localhost:" + HEADLESS_PORT;

    private static StandIn standIn;
    private static ConfigurableApplicationContext headless;

    private TestServers() {
    }

    public static synchronized StandIn standIn() {
        if (standIn == null) {
            try {
                // The version string "1.0.0" is the one ClientServicesTest expects the update
                // check to report.
                standIn = StandIn.start(Integer.getInteger("standin.port"), 64 * 1024, 16 * 1024, "1.0.0");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return standIn;
    }

    /** Waits until the condition holds, at most 60 s. */
    public static void poll(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            // The deadline is checked only after a failed check, so a condition that holds returns
            // at once, even past the 60 s.
            assertThat(System.currentTimeMillis()).as("condition met within 60 s").isLessThan(end);
            Thread.sleep(100);
        }
    }

    public static synchronized ConfigurableApplicationContext headless() {
        if (headless == null) {
            standIn();
            // Both properties must be set before run, because the context reads them while it
            // starts.
            System.setProperty("yotta.home", PathHelper.getAppFolderLocation());
            System.setProperty("logging.config", "classpath:log4j2-headless.xml");
            headless = SpringApplication.run(HeadlessModeApp.class, "--server.port=" + HEADLESS_PORT);
        }
        return headless;
    }
}

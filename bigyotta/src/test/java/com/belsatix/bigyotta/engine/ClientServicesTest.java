package com.belsatix.bigyotta.engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import com.belsatix.bigyotta.client.common.model.response.ApplicationUpdateInfoResponse;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.file.handlers.IRegistrationHandler;
import com.belsatix.bigyotta.client.core.log.LogSender;
import com.belsatix.bigyotta.client.core.log.LogsManager;
import com.belsatix.bigyotta.client.core.utils.BigYottaSpeedTester;
import com.belsatix.bigyotta.client.core.utils.PathHelper;
import com.belsatix.bigyotta.rest.controller.AppHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ClientServicesTest extends EngineTest {

    @Test
    void versionCheckAnswersTheStandInsVersion() {
        ApplicationUpdateInfoResponse update = bean(AppHandler.class).checkUpdates();
        assertThat(update.getVersionNumber()).isEqualTo("1.0.0");
        assertThat(update.getDownloadUrl()).startsWith(AppConstants.CC_URL + "/download/");
    }

    @Test
    void speedTestMeasuresAnUploadToTheStandIn() throws Exception {
        assertThat(bean(BigYottaSpeedTester.class).testSpeed()).isPositive().isFinite();
    }

    @Test
    void rolledLogsNewerThanTheControllersLastOneAreSent() throws Exception {
        LocalDateTime last = bean(LogSender.class).getDateOfLastLoadedLogFile(bean(IRegistrationHandler.class).getUserIdentifier());
        DateTimeFormatter hourly = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH");
        Path logs = Files.createDirectories(PathHelper.getLogsPath());
        // The names lie one hour before and one hour after the controller's last date, so only the
        // newer one may be sent.
        String older = "client." + last.minusHours(1).format(hourly) + ".log";
        String newer = "client." + last.plusHours(1).format(hourly) + ".log";
        Files.writeString(logs.resolve(older), "older log");
        Files.writeString(logs.resolve(newer), "newer log");
        bean(LogsManager.class).handle();
        assertThat(standIn.receivedLogs()).contains(newer).doesNotContain(older);
    }

    @Test
    void logHandlingWithoutTheControllersLastLogDateNeitherThrowsNorLeavesTheLogsFolderOpen() throws Exception {
        Path logs = Files.createDirectories(PathHelper.getLogsPath()).toRealPath();
        // With the controller unreachable there is no last date to compare this old file against.
        Path rolled = Files.writeString(logs.resolve("client.2000-01-01.log"), "a rolled log");
        long before = openHandlesOf(logs);
        try (AutoCloseable controllerDown = unreachable("/by/cc/log/last")) {
            // Two runs, so that a handle left open by each run would change the count.
            for (int run = 0; run < 2; run++) {
                assertThatCode(bean(LogsManager.class)::handle).doesNotThrowAnyException();
            }
        } finally {
            // Deleted in finally so the file does not reach later log tests.
            Files.delete(rolled);
        }
        assertThat(openHandlesOf(logs)).isEqualTo(before);
    }

    private static long openHandlesOf(Path path) throws IOException {
        // Linux-only: each entry under /proc/self/fd is a link to what the descriptor has open.
        // The logs path was made real above so that it equals the link targets. Links that cannot
        // be read, such as a descriptor closed meanwhile, do not count.
        try (Stream<Path> handles = Files.list(Path.of("/proc/self/fd"))) {
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).equals(path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }
}

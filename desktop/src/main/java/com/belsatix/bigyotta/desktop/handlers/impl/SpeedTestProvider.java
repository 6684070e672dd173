/*
 * Measures the client's upload speed on a new background thread and stores the result through the
 * application params handler. While the test runs, the transfer handler's status is SPEED_TESTING
 * and a progress bar and label are shown. All UI changes are posted to the JavaFX application
 * thread with Platform.runLater. The status goes back to ACTIVE when the thread finishes.
 */
package com.belsatix.bigyotta.desktop.handlers.impl;

import com.belsatix.bigyotta.client.core.file.handlers.ILocalFileTransferHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.status.FileTransferStatus;
import com.belsatix.bigyotta.client.core.utils.BigYottaSpeedTester;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpeedTestProvider {

    private static final Logger logger = LogManager.getLogger(SpeedTestProvider.class);


    /**
     * Delay in milliseconds between failed speed test attempts.
     */
    private static final int SPEED_TEST_TIMEOUT = 500;

    @Autowired
    private ApplicationSpecificParamsHandler applicationParamsHandler;

    @Autowired
    private BigYottaSpeedTester bigYottaSpeedTester;

    @Autowired
    private ILocalFileTransferHandler fileTransferHandler;

    /**
     * Provides upload speed for a current client
     */
    public void testClientUploadSpeed(final ProgressBar speedTestProgressBar, final Label speedTestLabel) {
        // A new thread for each call keeps the blocking test off the calling thread, usually the
        // JavaFX thread; calling twice starts two independent tests.
        new Thread(() -> {
            fileTransferHandler.setFileTransferStatus(FileTransferStatus.SPEED_TESTING);
            // change visibility of speed test elements in UI thread
            Platform.runLater(() -> {
                speedTestProgressBar.setVisible(true);
                speedTestLabel.setVisible(true);
            });

            boolean testPassed = false;

            // Retries without limit on any exception. The loop ends only when a test succeeds or
            // when the sleep between attempts is interrupted.
            while (!testPassed) {
                try {
                    applicationParamsHandler.setClientUploadSpeed(bigYottaSpeedTester.testSpeed());
                    testPassed = true;
                } catch (Exception e) {
                    // Will retry test after 500ms
                    try {
                        TimeUnit.MILLISECONDS.sleep(SPEED_TEST_TIMEOUT);
                    } catch (InterruptedException e1) {
                        logger.warn("Failed to test client upload speed", e);
                        break;
                    }
                }
            }

            // Reached both after success and after an interruption; after an interruption it logs
            // whatever upload speed the handler already held.
            logger.info(String.format("Internet upload speed: %f Mbit/s", applicationParamsHandler.getClientUploadSpeed()));
            // remove speed test elements in UI thread
            Platform.runLater(() -> {
                speedTestProgressBar.setVisible(false);
                speedTestLabel.setVisible(false);
            });

            // Reset on both paths, so the status does not stay SPEED_TESTING after an interrupted
            // test.
            fileTransferHandler.setFileTransferStatus(FileTransferStatus.ACTIVE);

        }).start();
    }

}

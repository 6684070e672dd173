package com.belsatix.bigyotta.client.core.constants;

import com.belsatix.bigyotta.client.core.utils.AlertBuilder;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Messages the upload engine shows to the user.
 * In the desktop client they are shown as alerts on the JavaFX application thread;
 * where the JavaFX toolkit isn't running (the headless server) they are logged and the job goes on.
 */
public class DialogUtils {

    private static final Logger logger = LogManager.getLogger(DialogUtils.class);

    /**
     * Every message goes through show. Alerts are queued with runLater, so callers return before
     * the alert appears.
     */
    public static void someServerErrorAlert() {
        String message = "There is a problem with the server response.\nPlease try again later.";
        show(message);
    }

    public static void showDirectoryNotAllowedDialog(String directoryName) {
        String message = String.format("Folder %s contains no files of a type that can be uploaded.", directoryName);
        show(message);
    }

    public static void showFileNotAllowedDialog(String filename) {
        String message = String.format("File %s is of a type that can't be uploaded.", filename);
        show(message);
    }

    public static void showRemoteFileMissingDialog(String fileURL) {
        String message = String.format("File %s is not available.\nPlease check the URL and try again.", fileURL);
        show(message);
    }

    public static void showRemoteFileTransferFailedDialog(String reason, String filename) {
        String message = String.format("Import of file %s failed.\nReason: %s", filename, reason);
        show(message);
    }

    /**
     * Shows the alert on the JavaFX application thread; logs the message if the JavaFX toolkit isn't running.
     */
    private static void show(String message) {
        // runLater throws IllegalStateException when the JavaFX toolkit isn't started; that
        // exception is the only cue to fall back to logging.
        try {
            Platform.runLater(() -> AlertBuilder.warning("Warning").append(message).show((Stage) null, false));
        } catch (IllegalStateException e) {
            logger.warn(message);
        }
    }
}

/*
 * Builds and shows the client's modal alerts, confirmation prompts, wait spinners, hint pop-overs
 * and embedded login browser, parented to the main window when it is known. setupMainAppLink is
 * meant to run first: it stores the Main instance in a static field that getPrimaryStage,
 * showOwnSimpleAlertMessage, getInfoAlert and showLoginWebView read to find the owner window, and
 * it gives AlertBuilder the host services. Plain messages go through showSimpleAlertMessage, which
 * shows the alert at once or defers it with Platform.runLater, while messages with links or
 * formatting are built with AlertBuilder. One pop-over at a time is tracked in activePopOver, so
 * showing a new one hides the previous one.
 */
package com.belsatix.bigyotta.desktop.utils;

import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.utils.AlertBuilder;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.belsatix.bigyotta.desktop.Main;

import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;

public class DialogUtils {

    /**
     * A null argument is ignored, so any link already stored stays in place; otherwise the
     * application is kept for owner lookups and its host services are handed to AlertBuilder.
     */
    public static void setupMainAppLink(Main mainApp) {
        if (mainApp == null) {
            return;
        }

        mainAppLink = mainApp;
        AlertBuilder.setupHostServices(mainAppLink.getHostServices());
    }

    /**
     * Passes false, so the alert is shown synchronously and blocks the caller until dismissed;
     * this requires the caller to be on the FX application thread.
     */
    public static void showAnotherInstanceRunningDialog() {
        showSimpleAlertMessage(Alert.AlertType.ERROR,
                "Another instance of Big Yotta is running",
                "Big Yotta is already open.\nPlease use the Big Yotta instance currently open or close it first before opening a new instance of Big Yotta.",
                false);
    }

    /**
     * The cause text follows a line break in the content. Like the duplicate-instance error, it is
     * shown synchronously.
     */
    public static void showDatabaseStartFailedDialog(String cause) {
        showSimpleAlertMessage(Alert.AlertType.ERROR,
                "Big Yotta could not start its database",
                "Big Yotta could not open its database and will close.\n" + cause,
                false);
    }

    public static void showWrongEmailPasswordDialog() {
        AlertBuilder.information("Information")
                .append("The email address or password is incorrect.\n")
                .append("Please make sure you are using the same email and password")
                .append(" you use to log in to your account at ")
                .appendHyperlink("https://vendor.example", "vendor.example")
                .append(".")
                .show(getPrimaryStage(), true);
    }

    /**
     * The boolean passed to show is the inverse of isBlockingAlert, so a blocking request passes
     * false and a non-blocking one passes true.
     */
    public static void showAppUnderMaintenanceDialog(boolean isBlockingAlert) {
        AlertBuilder.warning("Warning")
                .append("There is a problem connecting to ")
                .appendHyperlink("https://vendor.example", "vendor.example")
                .append(".\nPlease try again later.")
                .show(getPrimaryStage(), !isBlockingAlert);
    }

    /**
     * filename fills the %s placeholder of appendFormatted; the same blocking rule as the
     * maintenance warning applies.
     */
    public static void showFileRemovedDialog(String filename, boolean isBlockingAlert) {
        AlertBuilder.warning("Warning")
                .appendFormatted("File %s has become unavailable. Upload canceled.", filename)
                .show(getPrimaryStage(), !isBlockingAlert);
    }

    public static void showDetailedLogsFileWouldBeAvailableShortly() {
        AlertBuilder.information("Information")
                .append("Please wait a moment.\n" +
                        "Big Yotta is creating a detailed log file.")
                .show(getPrimaryStage(), true);
    }

    /**
     * The path is rendered through %s, so its toString form appears in the message.
     */
    public static void showFailedCreatingDetailedLogsFile(Path detailedLogsPath) {
        AlertBuilder.warning("Failed creating detailed logs file.")
                .append("Big Yotta was unable to created a detailed log file.\n")
                .appendFormatted("Please make sure that no files from this folder are currently opened: %s.\n", detailedLogsPath)
          .append("If a file is opened from that location, please close it and then try again.\n")
          .append("If this does not solve the issue, please submit a ")
          .appendHyperlink("https://vendor.example/support", "Support Request")
          .append(".")
          .show(getPrimaryStage(), true);
  }

    /**
     * Reports where the zip was written so the user can open it by hand. The path is formatted
     * through %s.
     */
    public static void showFailedOpeningDetailedLogsFolder(Path detailedZippedPath) {
        AlertBuilder.information("Detailed log file created.")
                .append("A detailed log file was successfully created as a zip file.\n")
                .appendFormatted("You can find the zip file here: %s.", detailedZippedPath)
                .show(getPrimaryStage(), true);
    }

    /**
     * Returns true only when the user picks YES; any other button, or an empty Optional from
     * closing the dialog, maps to false. For example, a batchSize of 3 reads "upload 3 files".
     */
    public static boolean showStartUploadConfirmation(int batchSize) {
        return AlertBuilder.confirmation("")
                .appendFormatted("Are you sure you want to upload %d files?", batchSize)
                .show(getPrimaryStage())
                .map(ButtonType.YES::equals)
                .orElse(false);
    }

    public static void showNoDefaultBrowserFoundError() {
        showSimpleAlertMessage(Alert.AlertType.WARNING,
          "No default browser found in your system",
          "Please configure default browser in your system and try again.",
          false);
    }

    /**
     * Passes true, so the alert is queued with Platform.runLater; it can be called from a
     * background thread and returns before the alert appears.
     */
    public static void showUnableToOpenNewVersionInstallerAlert(String installerPath) {
        showSimpleAlertMessage(Alert.AlertType.WARNING,
                "Unable to open installer!",
                "Unable to automatically open installer to install new version of client.\n"
                        + "Please open it yourself on path: " + installerPath,
                true);
    }

    public static void showNoNewClientVersionAvailableAlert() {
        showSimpleAlertMessage(Alert.AlertType.INFORMATION, "", "You've got the latest version of Big Yotta.", true);
    }

    /**
     * version is concatenated directly after "v.", so "2.1" reads "v.2.1".
     */
    public static void showCriticalClientUpdateAvailableAlert(String version) {
        showSimpleAlertMessage(Alert.AlertType.WARNING,
                "Important client update has been found!",
                "Important client update v." + version + " has been found.\n\n"
                        + "Update will start immediately.",
                true);
    }

    public static void showProblemsDownloadingNewClientVersionAlert() {
        showSimpleAlertMessage(Alert.AlertType.WARNING,
                "Problems downloading new version!",
                "Problems downloading client update.\n\nTry updating later.",
                true);
    }

    /**
     * Shown synchronously, so it must run on the FX thread and blocks until dismissed.
     */
    public static void showRedirectToMacAppStoreForUpdateAlert() {
        showSimpleAlertMessage(Alert.AlertType.INFORMATION,
                "New version is available!",
                "You would be redirected to Mac App Store to perform update.",
                false);
    }

    /**
     * The message becomes the content under an empty header, and the alert is deferred to the FX
     * thread.
     */
    public static void showRegistrationMessageDialog(String message) {
        showSimpleAlertMessage(Alert.AlertType.INFORMATION, "", message, true);
    }

    /**
     * When inIndependentThread is true, the alert is queued with Platform.runLater and the method
     * returns immediately, which lets worker threads call it. When false, the alert is shown and
     * waited on right away, so the caller must already be on the FX application thread.
     */
    private static void showSimpleAlertMessage(Alert.AlertType type, String header, String content, boolean inIndependentThread) {
        if (inIndependentThread) {
            Platform.runLater(() -> showOwnSimpleAlertMessage(type, header, content));
        } else {
            showOwnSimpleAlertMessage(type, header, content);
        }
    }

    /**
     * Builds an undecorated alert with an empty title, styled from css/Dialogs.css. That resource
     * must be on the class path because getResource is dereferenced directly.
     */
    private static void showOwnSimpleAlertMessage(Alert.AlertType type, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle("");
        alert.setHeaderText(header);
        alert.setContentText(content);

        alert.initStyle(StageStyle.UNDECORATED);
        alert.getDialogPane().getStylesheets().add(DialogUtils.class.getClassLoader().getResource("css/Dialogs.css").toExternalForm());
        // The owner is set only when the link, its primary stage and that stage's scene all exist;
        // otherwise the alert is shown without an owner.
        if (mainAppLink != null && mainAppLink.getPrimaryStage() != null
                && mainAppLink.getPrimaryStage().getScene() != null) {
            alert.initOwner(mainAppLink.getPrimaryStage().getScene().getWindow());
        }
        // Runs before showAndWait so any preferred height is already in place when the dialog
        // first appears.
        resizeAlert(alert);

        alert.showAndWait();
    }

    /**
     * Shows the stage, runs task on a new thread and returns without waiting. The finally block
     * hides the stage on the FX thread even if task throws; the exception still ends the worker
     * thread. Because alert.show() runs on the caller's thread, this must be called on the FX
     * thread.
     */
    public static void runInBackgroundWithUILock(Pane current, Stage alert, Runnable task) {
        alert.show();

        new Thread(() -> {
            try {
                task.run();
            } finally {
                Platform.runLater(alert::hide);
            }
        }).start();
    }

    public static Stage getLoggingInInfoAlert() {
        return getInfoAlert("Logging in\nPlease wait...\n");
    }

    public static Stage getRequestProcessingInfoAlert() {
        return getInfoAlert("Request processing\nPlease wait...\n");
    }

    /**
     * Builds the stage but does not show it: a 200 by 100 dark panel with the spinner gif at
     * (7,25) and white 9pt text at (70,38). The stage is application modal and owned by the main
     * window, so once shown it blocks input to the application until hidden. mainAppLink, its
     * primary stage and that stage's scene must already be set.
     */
    private static Stage getInfoAlert(String text) {
        Pane spinnerPane = new Pane();
        spinnerPane.setPrefHeight(100);
        spinnerPane.setPrefWidth(200);
        spinnerPane.setStyle("-fx-background-color: #393939; ");

        Image loadingImage= new Image(DialogUtils.class.getClassLoader().getResource("images/controls/spinner.gif").toExternalForm());
        ImageView loadingImageView = new ImageView(loadingImage);
        loadingImageView.setLayoutX(7);
        loadingImageView.setLayoutY(25);
        
        Label label = new Label();
        label.setLayoutX(70);
        label.setLayoutY(38);
        label.setStyle("-fx-font: 9pt \"Arial\"; -fx-text-fill: white;");
        label.setText(text);

        spinnerPane.getChildren().add(loadingImageView);
        spinnerPane.getChildren().add(label);
        
        Stage loggingInInfoAlert = new Stage();
        loggingInInfoAlert.initStyle(StageStyle.UNDECORATED);
        Window loggingInInfoWindow = mainAppLink.getPrimaryStage().getScene().getWindow();
        loggingInInfoAlert.initOwner(loggingInInfoWindow);
        loggingInInfoAlert.initModality(Modality.APPLICATION_MODAL);
        // Places the top-left corner 43% of the way into the owner window. With an owner at x=100
        // and width 1000, the spinner appears at x=530.
        loggingInInfoAlert.setX(loggingInInfoWindow.getX() + 0.43 * loggingInInfoWindow.getWidth());
        loggingInInfoAlert.setY(loggingInInfoWindow.getY() + 0.43 * loggingInInfoWindow.getHeight());
        Scene scene = new Scene(spinnerPane);
        loggingInInfoAlert.setScene(scene);

        return loggingInInfoAlert;
    }

    /**
     * Returns YES or NO, or null when the dialog closes without a button result. Unlike the simple
     * alerts, no owner window is set here.
     */
    public static ButtonType showCloseConfirmationDialog() {
        String contentText = "Are you sure you want to exit Big Yotta?";
        Alert logoutConfirmationAlert = new Alert(Alert.AlertType.CONFIRMATION,
                contentText,
                ButtonType.YES,
                ButtonType.NO);

        logoutConfirmationAlert.setTitle("Confirm");
        logoutConfirmationAlert.setHeaderText("");
        logoutConfirmationAlert.initStyle(StageStyle.UNDECORATED);
        logoutConfirmationAlert.getDialogPane().getStylesheets().add(DialogUtils.class.getClassLoader().getResource("css/Dialogs.css").toExternalForm());
        resizeAlert(logoutConfirmationAlert);

        return logoutConfirmationAlert.showAndWait().orElse(null);
    }

    /**
     * Same shape as the exit prompt: the version is placed after "v. ", and the result is YES, NO
     * or null.
     */
    public static ButtonType showNewClientVersionAvailableDialog(String version) {
        String contentText = "New client version is available: v. " + version + "\nDo you want to update now?";
        Alert updateConfirmationDialog = new Alert(Alert.AlertType.CONFIRMATION,
                contentText,
                ButtonType.YES,
                ButtonType.NO);

        updateConfirmationDialog.setTitle("Delete confirmation");
        updateConfirmationDialog.initStyle(StageStyle.UNDECORATED);
        updateConfirmationDialog.getDialogPane().getStylesheets().add(DialogUtils.class.getClassLoader().getResource("css/Dialogs.css").toExternalForm());
        resizeAlert(updateConfirmationDialog);

        return updateConfirmationDialog.showAndWait().orElse(null);
    }

    /**
     * The filename is placed inside the question text. The result is YES, NO or null when no
     * button result is given.
     */
    public static ButtonType showDeleteFileConfirmationDialog(String filename) {
        String contentText = "Are you sure you want to stop uploading " + filename
                + "?\nIf you press Yes, Big Yotta will immediately terminate the upload of this file.";
        Alert deleteConfirmationAlert = new Alert(Alert.AlertType.CONFIRMATION,
                contentText,
                ButtonType.YES,
                ButtonType.NO);

        deleteConfirmationAlert.setTitle("Delete confirmation");
        deleteConfirmationAlert.initStyle(StageStyle.UNDECORATED);
        deleteConfirmationAlert.getDialogPane().getStylesheets().add(DialogUtils.class.getClassLoader().getResource("css/Dialogs.css").toExternalForm());
        resizeAlert(deleteConfirmationAlert);

        return deleteConfirmationAlert.showAndWait().orElse(null);
    }

    /**
     * On Linux the pane height is fixed at 220 whatever contentHeight is. Elsewhere it becomes
     * contentHeight plus 130, so 90 gives 220, and a null contentHeight leaves the default height.
     */
    private static void resizeAlert(Alert dialog, Double contentHeight) {
        if (OsHelper.getOs() == OperatingSystem.LINUX) {
            dialog.getDialogPane().setPrefHeight(220);
        } else if (contentHeight != null) {
            dialog.getDialogPane().setPrefHeight(contentHeight + 130);
        }
    }

    /**
     * Every caller in this class uses this form, so outside Linux the dialog keeps its default
     * height.
     */
    private static void resizeAlert(Alert dialog) {
        resizeAlert(dialog, null);
    }

    /**
     * Hides any tracked pop-over first, so at most one is tracked at a time. The new one
     * auto-hides and auto-fixes its position onto the screen. x and y are screen coordinates and
     * are used only when both are non-null; otherwise the pop-over is anchored to the node alone.
     */
    private static void showPopOver(String text, boolean isDetachable, PopOver.ArrowLocation arrowLocation, Node nodeToWrap, Double x, Double y) {
        if (activePopOver != null) {
            activePopOver.hide();
            activePopOver = null;
        }

        PopOver popOver = new PopOver();
        popOver.setDetachable(isDetachable);
        popOver.setDetached(false);
        popOver.setAutoHide(true);
        popOver.setAutoFix(true);
        popOver.setCornerRadius(4.0);

        if (arrowLocation != null) {
            popOver.setArrowLocation(arrowLocation);
        }
        
        // Uses Class.getResource with a leading slash, an absolute class-path lookup. The
        // ClassLoader lookups elsewhere in this class take paths without the slash.
        popOver.getRoot().getStylesheets().add( DialogUtils.class.getResource( "/css/Theme.css" ).toExternalForm() );

        Label popOverLabel = new Label();
        popOverLabel.getStyleClass().add("popOverLabel");
        popOverLabel.getStylesheets().add( DialogUtils.class.getResource( "/css/Theme.css" ).toExternalForm());
        popOverLabel.setText(text);
        popOverLabel.setWrapText(true);
        popOver.setContentNode(popOverLabel);

        // Clears the tracker only if it still refers to this pop-over. This keeps a late hidden
        // event from a replaced pop-over from dropping the newer one.
        popOver.setOnHidden(event -> {
            if (activePopOver == popOver) {
                activePopOver = null;
            }
        });

        if (x != null && y != null) {
            popOver.show(nodeToWrap, x, y);
            activePopOver = popOver;
        } else {
            popOver.show(nodeToWrap);
            activePopOver = popOver;
        }
    }

    public static void showRemoteFileIsBeingImportedPopOver(Node nodeToWrap, boolean isInitialPopup) {
        String popOverText = "This file is being imported into your account at vendor.example.\n"
                + "The import will continue even if you exit Big Yotta and turn off your computer.";
        // Screen bounds of the node. localToScreen returns null when the node is not in a showing
        // window, so the node must be displayed before this is called.
        Bounds boundingBox = nodeToWrap.localToScreen(nodeToWrap.getBoundsInLocal());

        if (isInitialPopup) {
            // For the initial hint the arrow is at the bottom left and the anchor sits 5 pixels
            // right of the node's top-left corner. A node at (200,300) gives (205,300).
            double x = boundingBox.getMinX() + 5;
            double y = boundingBox.getMinY();
            showPopOver(
                    popOverText,
                    false,
                    PopOver.ArrowLocation.BOTTOM_LEFT,
                    nodeToWrap,
                    x,
                    y
            );
        } else {
            // Later hints hang below the node with the arrow at the top right: x is 105 pixels
            // left of the right edge and y is the bottom edge. A node spanning 200–400 by 300–330
            // gives (295,330).
            double x = boundingBox.getMaxX() - 105;
            double y = boundingBox.getMinY() + boundingBox.getHeight();
            showPopOver(
                    popOverText,
                    false,
                    PopOver.ArrowLocation.TOP_RIGHT,
                    nodeToWrap,
                    x,
                    y
            );
        }
    }

    /**
     * Does nothing when no pop-over is tracked; otherwise hides it and clears the tracker.
     */
    public static void hideAnyPopOver() {
        if (activePopOver != null) {
            activePopOver.hide();
            activePopOver = null;
        }
    }

    /**
     * Opens a decorated, application-modal login window holding a 600 by 700 web view, then
     * returns at once while the page loads. mainAppLink and its primary stage and scene must be
     * set. onSuccess runs on the FX thread from the location listener.
     */
    public static void showLoginWebView(String url, Consumer<String> onSuccess) {
        Stage loggingInInfoAlert = new Stage();
        loggingInInfoAlert.getIcons().add(
                new Image(Main.class.getClassLoader().getResourceAsStream("images/AppIcon.png")));
        loggingInInfoAlert.initStyle(StageStyle.DECORATED);
        Window loggingInInfoWindow = mainAppLink.getPrimaryStage().getScene().getWindow();
        loggingInInfoAlert.initOwner(loggingInInfoWindow);
        loggingInInfoAlert.initModality(Modality.APPLICATION_MODAL);

        WebView htmlAlertContentPane = new WebView();
        htmlAlertContentPane.setPrefHeight(700);
        htmlAlertContentPane.setPrefWidth(600);

        htmlAlertContentPane.setContextMenuEnabled(false);

        WebEngine htmlContentPaneWebEngine = htmlAlertContentPane.getEngine();
        htmlContentPaneWebEngine.load(url);
        htmlContentPaneWebEngine.setJavaScriptEnabled(true);
        // Removes a fixed substring from the engine's default user agent. If that substring is
        // absent, String.replace leaves the agent unchanged.
        htmlContentPaneWebEngine.setUserAgent(htmlContentPaneWebEngine.getUserAgent()
          .replace("Macintosh\u00e2\u20ac\u0152\u00e2\u20ac\u2039; ", ""));
        // Closes the login window once the page is redirected to the secure host
        htmlContentPaneWebEngine.locationProperty().addListener((observable, oldState, newState) -> {
            // startsWith compares the raw URL text, so the scheme and host must match this prefix
            // exactly, including case. The full matching URL is passed to onSuccess after the
            // window closes.
            if (newState.startsWith("https://secure1.vendor.example")) {
                loggingInInfoAlert.close();
                onSuccess.accept(newState);
            }
        });

        Scene scene = new Scene(htmlAlertContentPane);
        loggingInInfoAlert.setScene(scene);
        loggingInInfoAlert.setTitle("Login");
        loggingInInfoAlert.show();
    }

    /**
     * Returns null before setupMainAppLink has stored an application, and that null is passed on
     * to AlertBuilder.show.
     */
    private static Stage getPrimaryStage() {
        return mainAppLink != null ? mainAppLink.getPrimaryStage() : null;
    }

    /**
     * Set by setupMainAppLink and null until then. Several methods here read it without a null
     * check.
     */
    private static Main mainAppLink;

    /**
     * The pop-over shown by showPopOver, or null. It is cleared by hideAnyPopOver, by replacement,
     * or by the pop-over's own hidden event.
     */
    private static PopOver activePopOver = null;
}

package com.belsatix.bigyotta.client.core.utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a JavaFX alert whose message mixes plain text and hyperlinks, e.g.
 * <pre>
 * AlertBuilder.warning("Warning")
 *         .append("There is a problem connecting to ")
 *         .appendHyperlink("https://vendor.example", "vendor.example")
 *         .show(owner, true);
 * </pre>
 * The alert itself is created when it is shown, on the JavaFX application thread.
 */
public class AlertBuilder {

    private static final Logger logger = LogManager.getLogger(AlertBuilder.class);

    private static final String DIALOGS_STYLESHEET = "css/Dialogs.css";
    private static final double CONTENT_WIDTH = 420;

    /** Opens hyperlinks in the system browser; set by the JavaFX application */
    private static HostServices hostServices;

    private final Alert.AlertType type;
    private final String header;
    /**
     * Parts keep append order and become nodes only when the alert is shown. A null url marks
     * plain text.
     */
    private final List<MessagePart> messageParts = new ArrayList<>();

    private AlertBuilder(Alert.AlertType type, String header) {
        this.type = type;
        this.header = header;
    }

    public static void setupHostServices(HostServices applicationHostServices) {
        hostServices = applicationHostServices;
    }

    public static AlertBuilder information(String header) {
        return new AlertBuilder(Alert.AlertType.INFORMATION, header);
    }

    public static AlertBuilder warning(String header) {
        return new AlertBuilder(Alert.AlertType.WARNING, header);
    }

    /**
     * A confirmation alert with the buttons Yes and No.
     */
    public static AlertBuilder confirmation(String header) {
        return new AlertBuilder(Alert.AlertType.CONFIRMATION, header);
    }

    public AlertBuilder append(String text) {
        messageParts.add(new MessagePart(text, null));
        return this;
    }

    public AlertBuilder appendFormatted(String format, Object... args) {
        return append(String.format(format, args));
    }

    public AlertBuilder appendHyperlink(String url, String text) {
        messageParts.add(new MessagePart(text, url));
        return this;
    }

    /**
     * Show the alert.
     *
     * @param owner window the alert belongs to (may be null)
     * @param inIndependentThread true: show it later on the JavaFX application thread and return at once;
     *                            false: show it now and wait until it is closed (call on the JavaFX application thread)
     */
    public void show(Window owner, boolean inIndependentThread) {
        if (inIndependentThread) {
            // runLater allows calling from any thread. The button result is dropped.
            Platform.runLater(() -> showAndWait(owner));
        } else {
            showAndWait(owner);
        }
    }

    /**
     * Show the alert and wait until it is closed (call on the JavaFX application thread).
     *
     * @param owner window the alert belongs to (may be null)
     * @return the button that closed the alert
     */
    public Optional<ButtonType> show(Window owner) {
        return showAndWait(owner);
    }

    private Optional<ButtonType> showAndWait(Window owner) {
        // Confirmation alerts replace the default OK and Cancel with Yes and No; other types keep
        // their default buttons.
        Alert alert = type == Alert.AlertType.CONFIRMATION
                ? new Alert(type, "", ButtonType.YES, ButtonType.NO)
                : new Alert(type);
        alert.setTitle("");
        alert.setHeaderText(header);
        alert.getDialogPane().setContent(createContent());
        // A minimum height of the preferred size keeps the dialog from shrinking below its wrapped
        // text.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

        // initStyle and initOwner must come before the alert is shown, so they stay ahead of
        // showAndWait.
        alert.initStyle(StageStyle.UNDECORATED);
        URL stylesheet = AlertBuilder.class.getClassLoader().getResource(DIALOGS_STYLESHEET);
        // Without the stylesheet on the classpath, the alert keeps the default look.
        if (stylesheet != null) {
            alert.getDialogPane().getStylesheets().add(stylesheet.toExternalForm());
        }
        if (owner != null) {
            alert.initOwner(owner);
        }

        return alert.showAndWait();
    }

    private TextFlow createContent() {
        List<Node> nodes = new ArrayList<>();
        for (MessagePart part : messageParts) {
            if (part.url == null) {
                nodes.add(new Text(part.text));
            } else {
                Hyperlink hyperlink = new Hyperlink(part.text);
                // Each link captures its own part's url.
                hyperlink.setOnAction(event -> openUrl(part.url));
                nodes.add(hyperlink);
            }
        }

        TextFlow content = new TextFlow(nodes.toArray(new Node[0]));
        // The preferred width makes the TextFlow wrap long messages instead of widening the
        // dialog.
        content.setPrefWidth(CONTENT_WIDTH);
        return content;
    }

    private static void openUrl(String url) {
        if (hostServices == null) {
            logger.warn("Unable to open {}: no host services set up", url);
            return;
        }
        hostServices.showDocument(url);
    }

    private static class MessagePart {

        private final String text;
        private final String url;

        private MessagePart(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }
}

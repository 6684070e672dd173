package com.belsatix.bigyotta.desktop;

import com.belsatix.bigyotta.desktop.model.FileTableViewEntity;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Drives the program's screens from a test thread: runs code on the JavaFX thread, waits for conditions with a timeout,
 * finds nodes, dialogs and table rows, clicks, drops files.
 */
class FxDriver {

    /**
     * Set by case 2 and shared by all later cases.
     */
    static Main app;

    /** Runs the code on the JavaFX thread and returns its result. */
    static <T> T fx(Callable<T> code) {
        // Already on the JavaFX thread: run now, since queuing and waiting here would never
        // finish.
        if (Platform.isFxApplicationThread()) {
            try {
                return code.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        FutureTask<T> task = new FutureTask<>(code);
        Platform.runLater(task);
        try {
            // A timeout or an exception from the code becomes an AssertionError, which waitFor
            // treats as not yet.
            return task.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("JavaFX call failed", e);
        }
    }

    static void fx(Runnable code) {
        fx(() -> {
            code.run();
            return null;
        });
    }

    /** Clicks a button or link: later on the JavaFX thread, as its handler may open a dialog and wait for it. */
    static void click(Node node) {
        Objects.requireNonNull(node, "nothing to click");
        // Only a ButtonBase can be clicked. fx is not used, since it would block until a handler
        // showing a modal dialog returns.
        Platform.runLater(((ButtonBase) node)::fire);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 100 ms for up to 60 seconds.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            try {
                if (fx(condition::getAsBoolean)) {
                    return;
                }
            } catch (AssertionError | IllegalStateException notYet) {
                // the toolkit is not up yet, or the condition looked at a node not there yet
            }
            sleep(100);
        }
        fail("Timed out waiting for: " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static StackPane root() {
        return app.getRootLayout();
    }

    /** Screen shown at the bottom of the root layout: loginPane or mainPane. */
    static String screen() {
        // Child 0 is the bottom screen; panes sliding over it come after.
        return fx(() -> root().getChildren().get(0).getId());
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        // Null if no node has the id.
        return (T) fx(() -> root().lookup("#" + id));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String paneId, String id) {
        return (T) fx(() -> root().lookup("#" + paneId).lookup("#" + id));
    }

    /** The button or link showing the text, in the pane. */
    @SuppressWarnings("unchecked")
    static <T extends Labeled> T labeled(String paneId, String text) {
        // First match, searching depth first; null if none.
        return (T) fx(() -> nodes(root().lookup("#" + paneId))
                .filter(n -> n instanceof Labeled && text.equals(((Labeled) n).getText())).findFirst().orElse(null));
    }

    static Stream<Node> nodes(Node node) {
        // Children of a control appear only once its skin has made them.
        return node instanceof Parent
                ? Stream.concat(Stream.of(node), ((Parent) node).getChildrenUnmodifiable().stream().flatMap(FxDriver::nodes))
                : Stream.of(node);
    }

    static String text(Node node) {
        // The texts are joined with spaces, so a dialog is matched on its combined text.
        return nodes(node).map(n -> n instanceof Labeled ? ((Labeled) n).getText() : n instanceof Text ? ((Text) n).getText() : null)
                .filter(Objects::nonNull).collect(Collectors.joining(" "));
    }

    /** Waits for the window of the title. */
    static Stage stage(String title) {
        waitFor("window " + title, () -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle())));
        return fx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().get());
    }

    /** Closes a window as its close button does. */
    static void close(Stage stage) {
        fx(() -> {
            // Firing the close request runs the program's handler but doesn't close the window,
            // hence the hide.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.hide();
        });
    }

    /** Waits for a dialog showing the text. */
    static DialogPane dialog(String text) {
        DialogPane[] found = new DialogPane[1];
        // The array carries out the pane found by the successful poll.
        waitFor("dialog '" + text + "'", () -> (found[0] = Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(pane -> text(pane).contains(text)).findFirst().orElse(null)) != null);
        return found[0];
    }

    static void press(DialogPane dialog, ButtonType buttonType) {
        // Taken before the click, so the window can still be checked once the dialog is gone.
        Window window = fx(() -> dialog.getScene().getWindow());
        click(fx(() -> dialog.lookupButton(buttonType)));
        waitFor("dialog closed", () -> !window.isShowing());
    }

    /** Drops files on the main screen's drag and drop area, as a file manager would. */
    static void drop(File... files) {
        fx(() -> {
            // Dragboard has no public constructor, so one is made over a local clipboard.
            Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            dragboard.setContent(Map.of(DataFormat.FILES, List.of(files)));
            // The drop event goes straight to the node, with no drag gesture before it.
            Event.fireEvent(root().lookup("#dragAndDropPane"),
                    new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 5, 5, 5, 5, TransferMode.COPY, null, null, null));
        });
    }

    @SuppressWarnings("unchecked")
    static TableView<FileTableViewEntity> table() {
        return node("mainPane", "tableView");
    }

    /** Waits for the upload's row in the table. */
    static FileTableViewEntity row(String title) {
        waitFor("row " + title, () -> table().getItems().stream().anyMatch(row -> title.equals(row.getTitle())));
        return fx(() -> table().getItems().stream().filter(row -> title.equals(row.getTitle())).findFirst().get());
    }

    /** The button shown in the row, e.g. Pause, Resume, Reload, Delete; null if none (call on the JavaFX thread). */
    static Button rowButton(FileTableViewEntity row, String text) {
        // Cells are reused across rows, so the row is matched by identity of its item. A row
        // scrolled out of view has no cells and gives null.
        return table().lookupAll(".table-cell").stream()
                .filter(cell -> cell instanceof TableCell && ((TableCell<?, ?>) cell).getTableRow() != null
                        && ((TableCell<?, ?>) cell).getTableRow().getItem() == row
                        && ((TableCell<?, ?>) cell).getGraphic() instanceof Button)
                .map(cell -> (Button) ((TableCell<?, ?>) cell).getGraphic())
                .filter(button -> button.getText().equals(text)).findFirst().orElse(null);
    }
}

/*
 * Drives the main window's frame behaviour. Dragging the root pane moves the stage, and dragging
 * an edge or corner resizes it according to the cursor chosen on mouse move. Releasing a drag at a
 * screen edge snaps the window to half the screen or maximizes it, and the buttons wire up
 * minimize, maximize, close, info and logout. The drag handlers share the initX/initY anchor,
 * while maximize, restore and docking share savedBounds, isMaximized and lastDocked, so one
 * earlier window size can be put back. initController must run first: it sets mainApp, attaches
 * the handlers and starts a background fetch of application parameters.
 */
package com.belsatix.bigyotta.desktop.controller;

import com.belsatix.bigyotta.client.core.dal.IClientCloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.response.ClientJoinNotificationResponse;
import com.belsatix.bigyotta.client.core.file.handlers.ILocalFileTransferHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.log.LogsManager;
import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.status.FileTransferStatus;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.belsatix.bigyotta.desktop.Main;
import com.belsatix.bigyotta.desktop.utils.StageUtils;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RootLayoutController {

    public static final String MAIN_ROOT_ID = "rootPane";
    @FXML
    private Button close, maximize, minimize, info, logout, resize;

    @FXML
    private Label title;

    @FXML
    private Pane rootLayout;
    private Main mainApp;

    /**
     * Set by maximizeOrRestore; the resize drag clears it when a drag starts from the maximized
     * state.
     */
    private boolean isMaximized = false;
    /**
     * Set only when closing goes ahead during an active transfer; read through isInClose.
     */
    private boolean isInClose = false;
    /**
     * Stage bounds saved before maximizing or docking so they can be put back; restoreStageBounds
     * nulls it after use, which also marks that nothing is left to restore.
     */
    private Bounds savedBounds;
    /**
     * initX/initY hold the screen position of the last press or last applied drag step, with -1
     * meaning no drag anchor; newX/newY are written only by the resize drag.
     */
    double initX = -1, initY = -1, newX, newY;
    int lastDocked = 0; // 0 -> none, 1 -> left, 2 -> right, 4 -> top (maximized)

    @Autowired
    private MainLayoutController mainLayoutController;
    @Autowired
    private ILocalFileTransferHandler fileTransferHandler;
    @Autowired
    private IClientCloudControllerDAL cloudControllerDAL;
    @Autowired
    private ApplicationSpecificParamsHandler appSpecificParamsHandler;
    @Autowired
    private LogsManager logsManager;

    public void initController(Main mainApp) {
        this.mainApp = mainApp;
        // Move and resize handlers go on the same root pane, and each of their press handlers
        // writes the shared initX/initY.
        assignDraggableEvent(mainApp.getPrimaryStage(), rootLayout);
        assignResizingEvent(mainApp.getPrimaryStage(), rootLayout);
        prepareWindowControls();

        // Parameters are fetched on a plain thread so startup is not held up; a null response or a
        // null timeout leaves the stored timeout unchanged.
        new Thread(() -> {
            ClientJoinNotificationResponse response = cloudControllerDAL.requestBasicApplicationParams();
            if (response == null) {
                return;
            }

            Long nodeAliveTimeout = response.getNodeAliveTimeout();
            if (nodeAliveTimeout != null) {
                appSpecificParamsHandler.setNodeAliveTimeout(nodeAliveTimeout);
            }
        }).start();
    }

    private void prepareWindowControls() {
        OperatingSystem os = OsHelper.getOs();

        // On macOS the custom window buttons are hidden and logout and info are re-anchored near
        // the right edge; on other systems the three buttons are shown with tooltips.
        if (os == OperatingSystem.MACOS) {
            minimize.setVisible(false);
            maximize.setVisible(false);
            close.setVisible(false);

            AnchorPane.setRightAnchor(logout, -3.0d);
            AnchorPane.setRightAnchor(info, 30d);
        } else {
            minimize.setTooltip(new Tooltip("Minimize"));
            minimize.setVisible(true);
            maximize.setTooltip(new Tooltip("Maximize"));
            maximize.setVisible(true);
            close.setTooltip(new Tooltip("Close"));
            close.setVisible(true);
        }

    }

    public boolean isInClose() {
        return isInClose;
    }

    private void dummyDBTest() {
    }

    @FXML
    public void minimize() {
        mainApp.getPrimaryStage().setIconified(true);
    }

    @FXML
    public void maximizeOrRestore() {
        Stage primaryStage = mainApp.getPrimaryStage();


        // A window docked left or right already holds its pre-dock bounds from dockStage, so those
        // are restored first and the else branch below then maximizes from them. A window docked
        // to the top is maximized, so it skips this and is restored below.
        if (lastDocked != 0) {
            if (!isMaximized) {
                restoreStageBounds(primaryStage);
            }
            lastDocked = 0;
        }

        if (isMaximized) {
            restoreStageBounds(primaryStage);
            maximize.setTooltip(new Tooltip("Maximize"));


        } else {
            // The current bounds are saved, then the window fills the visual bounds of the screen
            // under its horizontal centre.
            savedBounds = StageUtils.getCurrentStageBounds(primaryStage);
            Rectangle2D screenBounds = getCurrentStageScreenBounds();
            StageUtils.setStageBounds(primaryStage, screenBounds);
            maximize.setTooltip(new Tooltip("Restore Down"));
        }

        isMaximized = !isMaximized;
    }

    /**
     * Picks the screen whose visual bounds strictly contain the window's horizontal midpoint,
     * falling back to the primary screen. Only X is tested, so the first listed screen at that X
     * wins. Example: a window spanning 1800–2200 has midpoint 2000, which matches a screen
     * spanning 1920–3840.
     */
    private Rectangle2D getCurrentStageScreenBounds() {
        Stage primaryStage = mainApp.getPrimaryStage();
        Bounds currentBounds = StageUtils.getCurrentStageBounds(primaryStage);
        ObservableList<Screen> screens = Screen.getScreens();

        for (int i = 0; i < screens.size(); i++) {
            double middleXPoint = (currentBounds.getMinX() + currentBounds.getMaxX()) / 2;
            Rectangle2D screenBounds = screens.get(i).getVisualBounds();
            if (screenBounds.getMinX() < middleXPoint
                    && screenBounds.getMaxX() > middleXPoint) {
                return screenBounds;
            }
        }

        return Screen.getPrimary().getVisualBounds();
    }

    /**
     * Uses the same test as the overload above, but with the pointer's screen X instead of the
     * window midpoint; dockStage uses it when a drag is released.
     */
    private Rectangle2D getCurrentStageScreenBounds(double xMousePosition) {
        ObservableList<Screen> screens = Screen.getScreens();

        for (int i = 0; i < screens.size(); i++) {
            Rectangle2D screenBounds = screens.get(i).getVisualBounds();
            if (screenBounds.getMinX() < xMousePosition
                    && screenBounds.getMaxX() > xMousePosition) {
                return screenBounds;
            }
        }

        return Screen.getPrimary().getVisualBounds();
    }

    @FXML
    public void close() {
        // With no active transfer the app stops at once. Otherwise prepareForClose decides, and
        // only when it returns true is the root disabled and isInClose set before stopping.
        if (fileTransferHandler.getFileTransferStatus() != FileTransferStatus.ACTIVE) {
            mainApp.stop();
            return;
        }
        
        if (mainLayoutController.prepareForClose()) {
            isInClose = true;
            rootLayout.setDisable(true);
            mainApp.stop();
        }

    }

    @FXML
    public void info() {
        mainApp.showAboutLayout();
    }

    @FXML
    public void logout() {
        // The auth token is cleared and log handling stopped only when prepareForLogout returns
        // true.
        if (mainLayoutController.prepareForLogout()) {
            appSpecificParamsHandler.clearUserAuthToken();
            logsManager.stopHandling();
        }
    }

    public void setLogoutButtonVisible(boolean value) {
        logout.setVisible(value);
    }

    /**
     * Moves the window by the pointer delta between drag events. A press with any other button
     * sets the anchor to -1, which blocks moving until the next primary press.
     */
    private void assignDraggableEvent(Stage stage, Node node) {
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.isPrimaryButtonDown()) {
                    initX = mouseEvent.getScreenX();
                    initY = mouseEvent.getScreenY();
                } else {
                    initX = -1;
                    initY = -1;
                }
            }

        });

        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Moving happens only with the default cursor, since a resize cursor means the
                // resize handler owns this drag. Full-screen windows and drags that have not left
                // the press spot are ignored.
                if (!(mouseEvent.isPrimaryButtonDown() && initX != -1 ) ||
                        !(StageUtils.getCursor(stage) == Cursor.DEFAULT)) {
                    return;
                }
                if(stage.isFullScreen()) {
                    return;
                }
                if(mouseEvent.isStillSincePress()){
                    return;
                }

                double newX = mouseEvent.getScreenX();
                double newY = mouseEvent.getScreenY();

                double deltax = newX - initX;
                double deltay = newY - initY;

                // The anchor advances on every step so each event adds only its own delta. For
                // example, a press at x=100 followed by drags to 110 and then 115 moves the stage
                // by 10 and then by 5.
                initX = newX;
                initY = newY;

                StageUtils.setStageX(stage, stage.getX() + deltax);
                StageUtils.setStageY(stage, stage.getY() + deltay);
                mouseEvent.consume();
            }

        });
        // On release the cursor and anchor are reset and the window may dock; stages that are not
        // resizable skip all of this, including docking.
        node.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                if (!stage.isResizable())
                    return;
                StageUtils.setCursor(stage, Cursor.DEFAULT);
                initX = -1;
                initY = -1;

                dockStage(stage, t);
            }

        });

    }

    private void assignResizingEvent(Stage stage, Node node) {
        // A double click within the top 30 pixels of the scene toggles maximize, like a double
        // click on a title bar.
        node.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (stage.isFullScreen()) {
                    return;
                }
                if (mouseEvent.getClickCount() > 1 && mouseEvent.getSceneY() < 30) {
                    maximizeOrRestore();
                    mouseEvent.consume();
                }
            }
        });

        node.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.isPrimaryButtonDown()) {
                    initX = mouseEvent.getScreenX();
                    initY = mouseEvent.getScreenY();
                    mouseEvent.consume();
                }
            }
        });

        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // A primary button and an anchor set by a press are both required.
                if (!mouseEvent.isPrimaryButtonDown() || !(initX != -1 || initY != -1)) {
                    return;
                }
                if(stage.isFullScreen()){
                    return;
                }
                if(mouseEvent.isStillSincePress()){
                    return;
                }
                // From the maximized state this event only clears the flag and centres the window
                // under the pointer. savedBounds is still set, so the next drag event takes the
                // second branch, which restores the saved size, clears docking and recentres the
                // window.
                if(isMaximized){
                    isMaximized=!isMaximized;
                    stage.setX(mouseEvent.getScreenX()-stage.getWidth()/2);
                    stage.setY(mouseEvent.getScreenY());
                }else if(savedBounds!=null){
                    restoreStageBounds(stage);
                    lastDocked = 0;
                    stage.setX(mouseEvent.getScreenX()-stage.getWidth()/2);
                    stage.setY(mouseEvent.getScreenY());
                }
                newX = mouseEvent.getScreenX();
                newY = mouseEvent.getScreenY();

                double deltax = newX - initX;
                double deltay = newY - initY;

                // The cursor chosen by the MOUSE_MOVED handler selects which edges move. An anchor
                // advances only when the StageUtils setter returns true, so a rejected change
                // keeps measuring from the old anchor. North and west edges shrink the size by the
                // delta and shift the position by it, which keeps the opposite edge fixed:
                // dragging the west edge from x=200 to 190 widens the window by 10 and moves X
                // left by 10.
                Cursor cursor = StageUtils.getCursor(stage);
                if (Cursor.E_RESIZE.equals(cursor)) {
                    if (StageUtils.setStageWidth(stage, stage.getWidth() + deltax)) {
                        initX = newX;
                    }
                    mouseEvent.consume();

                } else if (Cursor.NE_RESIZE.equals(cursor)) {
                    if (StageUtils.setStageHeight(stage, stage.getHeight() - deltay)) {
                        StageUtils.setStageY(stage, stage.getY() + deltay);
                        initY = newY;
                    }
                    if (StageUtils.setStageWidth(stage, stage.getWidth() + deltax)) {
                        initX = newX;
                    }
                    mouseEvent.consume();

                } else if (Cursor.SE_RESIZE.equals(cursor)) {
                    if (StageUtils.setStageWidth(stage, stage.getWidth() + deltax)) {
                        initX = newX;
                    }
                    if (StageUtils.setStageHeight(stage, stage.getHeight() + deltay)) {
                        initY = newY;
                    }
                    mouseEvent.consume();

                } else if (Cursor.S_RESIZE.equals(cursor)) {
                    if (StageUtils.setStageHeight(stage, stage.getHeight() + deltay)) {
                        initY = newY;
                    }
                    mouseEvent.consume();

                } else if (Cursor.W_RESIZE.equals(cursor)) {
                    if (StageUtils.setStageWidth(stage, stage.getWidth() - deltax)) {
                        StageUtils.setStageX(stage, stage.getX() + deltax);
                        initX = newX;
                    }
                    mouseEvent.consume();

                } else if (Cursor.SW_RESIZE.equals(cursor)) {
                    if (StageUtils.setStageWidth(stage, stage.getWidth() - deltax)) {
                        StageUtils.setStageX(stage, stage.getX() + deltax);
                        initX = newX;
                    }
                    if (StageUtils.setStageHeight(stage, stage.getHeight() + deltay)) {
                        initY = newY;
                    }
                    mouseEvent.consume();

                } else if (Cursor.NW_RESIZE.equals(cursor)) {
                    if (StageUtils.setStageWidth(stage, stage.getWidth() - deltax)) {
                        StageUtils.setStageX(stage, stage.getX() + deltax);
                        initX = newX;
                    }
                    if (StageUtils.setStageHeight(stage, stage.getHeight() - deltay)) {
                        StageUtils.setStageY(stage, stage.getY() + deltay);
                        initY = newY;
                    }
                    mouseEvent.consume();

                } else if (Cursor.N_RESIZE.equals(cursor)) {
                    if (StageUtils.setStageHeight(stage, stage.getHeight() - deltay)) {
                        StageUtils.setStageY(stage, stage.getY() + deltay);
                        initY = newY;
                    }
                    mouseEvent.consume();

                }
            }
        });

        // Chooses the resize cursor from the pointer position in the node's local coordinates. On
        // a side edge, being within 7 pixels of the top or bottom gives a corner cursor. Maximized
        // windows always get the default cursor, so they cannot be edge-resized.
        node.addEventHandler(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (isMaximized) {
                    StageUtils.setCursor(stage, Cursor.DEFAULT);
                    return;
                }
                if (stage.isFullScreen())
                    return;
                if (!stage.isResizable())
                    return;
                double x = mouseEvent.getX();
                double y = mouseEvent.getY();
                Bounds boundsInParent = StageUtils.getCurrentStageBounds(stage);

                if (StageUtils.isRightEdge(x, y, boundsInParent)) {
                    if (y < 7) {
                        StageUtils.setCursor(stage, Cursor.NE_RESIZE);
                    } else if (y > boundsInParent.getHeight() - 7) {
                        StageUtils.setCursor(stage, Cursor.SE_RESIZE);
                    } else {
                        StageUtils.setCursor(stage, Cursor.E_RESIZE);
                    }
                } else if (StageUtils.isLeftEdge(x, y, boundsInParent)) {
                    if (y < 7) {
                        StageUtils.setCursor(stage, Cursor.NW_RESIZE);
                    } else if (y > boundsInParent.getHeight() - 7) {
                        StageUtils.setCursor(stage, Cursor.SW_RESIZE);
                    } else {
                        StageUtils.setCursor(stage, Cursor.W_RESIZE);
                    }
                } else if (StageUtils.isTopEdge(x, y, boundsInParent)) {
                    StageUtils.setCursor(stage, Cursor.N_RESIZE);
                } else if (StageUtils.isBottomEdge(x, y, boundsInParent)) {
                    StageUtils.setCursor(stage, Cursor.S_RESIZE);
                } else {
                    StageUtils.setCursor(stage, Cursor.DEFAULT);
                }
            }
        });
    }

    private void restoreStageBounds(Stage stage) {
        StageUtils.setStageBounds(stage, savedBounds);
        savedBounds = null;
    }

    /**
     * Removes the child at index 1 of the main root layout; List.remove(1) throws
     * IndexOutOfBoundsException if there are fewer than two children.
     */
    @FXML
    private void goBack() {
        mainApp.getRootLayout().getChildren().remove(1);
    }

    @FXML
    public void openLogsWindow() {
        mainApp.showLogsWindow();
    }

    /**
     * Snaps the window according to where the pointer was released on its screen. Within 5 pixels
     * of the left edge docks it to the left half, within 5 of the right edge docks it to the right
     * half, and at or above the top maximizes it. Sizes are capped at the stage's maximum.
     * Example: with visual bounds 0–1920 by 0–1040, a release at x=2 gives X 0, width 960 and
     * height 1040, while a release at x=1917 gives X 960.
     */
    private void dockStage(Stage stage, MouseEvent mouseEvent) {
        Rectangle2D visualBounds = getCurrentStageScreenBounds(mouseEvent.getScreenX());

        if (mouseEvent.getScreenX() < visualBounds.getMinX() + 5d &&
                mouseEvent.getScreenX() >= visualBounds.getMinX()) {
            // Pre-dock bounds are saved so that maximizeOrRestore or a resize drag can put them
            // back.
            savedBounds = new BoundingBox(
                    stage.getX(),
                    stage.getY(),
                    stage.getWidth(),
                    stage.getHeight());

            stage.setX(visualBounds.getMinX());
            stage.setY(visualBounds.getMinY());
            double width = visualBounds.getWidth() / 2;
            if ((stage.getMaxWidth() < width)) {
                width = stage.getMaxWidth();
            }
            stage.setWidth(width);

            double height = visualBounds.getHeight();
            if ((stage.getMaxHeight() < height)) {
                height = stage.getMaxHeight();
            }
            stage.setHeight(height);
            lastDocked = 1;
        } else if (mouseEvent.getScreenX() > visualBounds.getMaxX() - 5d &&
                mouseEvent.getScreenX() <= visualBounds.getMaxX()) {
            savedBounds = new BoundingBox(
                    stage.getX(),
                    stage.getY(),
                    stage.getWidth(),
                    stage.getHeight());
            stage.setX(visualBounds.getWidth() / 2 + visualBounds.getMinX());
            stage.setY(visualBounds.getMinY());
            double width = visualBounds.getWidth() / 2;
            if ((stage.getMaxWidth() < width)) {
                width = stage.getMaxWidth();
            }
            stage.setWidth(width);

            double height = visualBounds.getHeight();
            if ((stage.getMaxHeight() < height)) {
                height = stage.getMaxHeight();
            }
            stage.setHeight(height);
            lastDocked = 2;
        } else if (mouseEvent.getScreenY() <= visualBounds.getMinY()) {
            // Top docking reuses maximize, which saves the bounds itself; lastDocked 4 then lets
            // the next maximize press restore the window.
            maximizeOrRestore();
            lastDocked = 4;
        }
    }
}

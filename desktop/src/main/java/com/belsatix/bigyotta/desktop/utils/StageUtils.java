/*
 * Geometry helpers for stages: reading and setting a stage's position and size, testing a point
 * against 7-pixel edge bands, choosing a screen side from a mouse position, and finding a child
 * node by id. The edge tests treat x and y as offsets from the window's top-left corner and
 * compare them with the width or height of the given bounds. The setters apply a height or width
 * only when it meets the stage minimum, and a y position only when it stays within the visible
 * area of the first screen under the stage.
 */
package com.belsatix.bigyotta.desktop.utils;

import javafx.collections.ObservableList;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class StageUtils {

  /**
   * Reads position and size from the window of the stage's scene, which is the stage itself. The
   * scene must be set.
   */
  public static Bounds getCurrentStageBounds(Stage primaryStage) {
    Window stageWindow = primaryStage.getScene().getWindow();
    return new BoundingBox(stageWindow.getX(), stageWindow.getY(),
      stageWindow.getWidth(), stageWindow.getHeight());
  }

  public static Cursor getCursor(Stage stage) {
    return stage.getScene().getCursor();
  }

  /**
   * True when y lies strictly inside the last 7 pixels of the height. With height 500, values
   * above 493 and below 500 qualify; 493 and 500 do not.
   */
  public static boolean isBottomEdge(double x, double y, Bounds boundsInParent) {
    if ((y < boundsInParent.getHeight()) && (y > boundsInParent.getHeight() - 7.0)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Inclusive at 0 and exclusive at 7, so x=0 counts and x=7 does not.
   */
  public static boolean isLeftEdge(double x, double y, Bounds boundsInParent) {
    if ((x >= 0.0) && (x < 7.0)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Strict at both ends: with width 800, only x between 793 and 800, exclusive, counts.
   */
  public static boolean isRightEdge(double x, double y, Bounds boundsInParent) {
    if ((x < boundsInParent.getWidth()) && (x > boundsInParent.getWidth() - 7.0)) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isTopEdge(double x, double y, Bounds boundsInParent) {
    if ((y >= 0.0) && (y < 7.0)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Unlike the single-edge tests, the far edges here include the exact width or height, so with
   * width 800 posX=800 counts. Each call prints its outcome and coordinates to standard output.
   */
  public static boolean isBorder(double posX, double posY, Stage stage) {
    Bounds bounds = StageUtils.getCurrentStageBounds(stage);
    if(((posX >= 0.0) && (posX < 7.0))
            || ((posX <= bounds.getWidth()) && (posX > bounds.getWidth() - 7.0))
            || ((posY >= 0.0) && (posY < 7.0))
            || ((posY <= bounds.getHeight()) && (posY > bounds.getHeight() - 7.0))) {
      System.out.println("IsBorder = true; posX="+posX+"; posY="+posY+"; boundX="+bounds.getWidth()+"; boundY="+bounds.getHeight());
      return true;
    } else {
      System.out.println("IsBorder = false; posX="+posX+"; posY="+posY+"; boundX="+bounds.getWidth()+"; boundY="+bounds.getHeight());
      return false;
    }
  }

  /**
   * The last two parameters are a width and a height, not far corner coordinates; both
   * setStageBounds overloads pass them that way.
   */
  private static void setBoundsToStage(Stage primaryStage, double minX, double minY, double maxX, double maxY) {
    primaryStage.setX(minX);
    primaryStage.setY(minY);
    primaryStage.setWidth(maxX);
    primaryStage.setHeight(maxY);
  }

  public static void setCursor(Stage stage, Cursor c) {
    stage.getScene().setCursor(c);
  }

  public static void setStageBounds(Stage primaryStage, Bounds stageBounds) {
    setBoundsToStage(primaryStage, stageBounds.getMinX(), stageBounds.getMinY(), stageBounds.getWidth(), stageBounds.getHeight());
  }

  public static void setStageBounds(Stage primaryStage, Rectangle2D screenBounds) {
    setBoundsToStage(primaryStage, screenBounds.getMinX(), screenBounds.getMinY(), screenBounds.getWidth(), screenBounds.getHeight());
  }

  /**
   * Applies the height and returns true only when it is at least the stage minimum; otherwise the
   * stage is unchanged. With a minimum of 400, 399 returns false.
   */
  public static boolean setStageHeight(Stage stage, double height) {
    if (height >= stage.getMinHeight()) {
      stage.setHeight(height);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same rule as setStageHeight, using the minimum width.
   */
  public static boolean setStageWidth(Stage stage, double width) {
    if (width >= stage.getMinWidth()) {
      stage.setWidth(width);
      return true;
    } else {
      return false;
    }
  }

  public static void setStageX(Stage stage, double x) {
    stage.setX(x);
  }

  /**
   * Checks only the first screen that overlaps the stage's current rectangle. y is applied when it
   * is at least that screen's visual top and more than 30 pixels above its visual bottom: with
   * visual bounds 0 to 1040, y must be below 1010. If no screen overlaps or an exception is thrown
   * (printed to standard error), y is left unchanged.
   */
  public static void setStageY(Stage stage, double y) {
    try {
      ObservableList<Screen> screensForRectangle = Screen.getScreensForRectangle(stage.getX(), stage.getY(),
        stage.getWidth(), stage.getHeight());
      if (screensForRectangle.size() > 0) {
        Screen screen = screensForRectangle.get(0);
        Rectangle2D visualBounds = screen.getVisualBounds();
        if ((y < (visualBounds.getMaxY() - 30.0))
          && (y >= visualBounds.getMinY())) {
          stage.setY(y);
        }
      }
    } catch (Exception e) {
      System.err.println(e);
    }
  }

  // Options
  // 0 - nothing
  // 1 - left
  // 2 - right
  // 4 - top
  int getDockSide(MouseEvent mouseEvent) {
    // Builds the union of all screens' visual bounds. The max values start at 0 and the min values
    // at positive infinity.
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxX = 0;
    double maxY = 0;
    ObservableList<Screen> screens = Screen.getScreens();
    for (Screen screen : screens) {
      Rectangle2D visualBounds = screen.getVisualBounds();
      minX = Math.min(minX, visualBounds.getMinX());
      minY = Math.min(minY, visualBounds.getMinY());
      maxX = Math.max(maxX, visualBounds.getMaxX());
      maxY = Math.max(maxY, visualBounds.getMaxY());
    }

    // The checks run left, right, then top. Left needs an exact match with the leftmost edge;
    // right accepts the last pixel, so with maxX 1920 any x from 1919 matches; top accepts
    // anything at or above the topmost edge.
    if (mouseEvent.getScreenX() == minX) {
      return 1;
    } else if (mouseEvent.getScreenX() >= maxX - 1.0) {
      return 2;
    } else if (mouseEvent.getScreenY() <= minY) {
      return 4;
    } else {
      return 0;
    }
  }

  /**
   * Linear scan that returns the index of the first child whose id equals nodeId, or -1 if none
   * does. nodeId must be non-null because equals is called on it, and children with no id never
   * match.
   */
  public static int getStageIndex(Pane rootLayout, String nodeId) {
    ObservableList<Node> children = rootLayout.getChildren();
    for (int i = 0; i < children.size(); i++) {
      if (nodeId.equals(children.get(i).getId())) {
        return i;
      }
    }
    return -1;
  }


}

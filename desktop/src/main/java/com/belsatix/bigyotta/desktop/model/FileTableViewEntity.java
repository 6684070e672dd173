/*
 * Wraps each column value of one upload row in a JavaFX property made once in the constructor. A
 * table column bound to id(), progress() or another accessor redraws when the matching setter
 * changes the value, because every setter writes through the property rather than replacing it.
 * The terminate button and the type are plain fields, so changing them notifies no bound column.
 */
package com.belsatix.bigyotta.desktop.model;

import com.belsatix.bigyotta.desktop.controller.MainLayoutController.PauseReloadButton;
import com.belsatix.bigyotta.desktop.controller.MainLayoutController.TerminateButton;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A row of the uploads table in the main window; the table columns are bound to its properties.
 */
public class FileTableViewEntity {

    /**
     * No setter exists for id; it can change only through the property returned by id().
     */
    private final LongProperty id;
    private final StringProperty progress;
    private final StringProperty title;
    private final StringProperty status;
    private final StringProperty speed;
    private final StringProperty timeLeft;
    /**
     * Kept in a property so a cell bound to it shows a new PauseReloadButton as soon as
     * setPauseButton swaps it in.
     */
    private final ObjectProperty<PauseReloadButton> pauseButton;
    /**
     * Not a property: setTerminateButton notifies nothing bound to the row.
     */
    private TerminateButton terminateButton;
    /**
     * Not set by the constructor, so it is 0 until setType is called.
     */
    private int type;

    public FileTableViewEntity(long id, String progress, String title, String status, String speed, String timeLeft,
                               PauseReloadButton pauseButton, TerminateButton terminateButton) {
        this.id = new SimpleLongProperty(id);
        this.progress = new SimpleStringProperty(progress);
        this.title = new SimpleStringProperty(title);
        this.status = new SimpleStringProperty(status);
        this.speed = new SimpleStringProperty(speed);
        this.timeLeft = new SimpleStringProperty(timeLeft);
        this.pauseButton = new SimpleObjectProperty<>(pauseButton);
        this.terminateButton = terminateButton;
    }

    public LongProperty id() {
        return id;
    }

    /**
     * Boxes the long into a Long, which is never null because the property always holds a value.
     */
    public Long getId() {
        return id.get();
    }

    public StringProperty progress() {
        return progress;
    }

    public String getProgress() {
        return progress.get();
    }

    public void setProgress(String progress) {
        this.progress.set(progress);
    }

    public StringProperty title() {
        return title;
    }

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public StringProperty status() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        this.status.set(status);
    }

    public StringProperty speed() {
        return speed;
    }

    /**
     * Speed and time left have setters but no plain getters; read them through speed() and
     * timeLeft().
     */
    public void setSpeed(String speed) {
        this.speed.set(speed);
    }

    public StringProperty timeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(String timeLeft) {
        this.timeLeft.set(timeLeft);
    }

    public ObjectProperty<PauseReloadButton> pauseButton() {
        return pauseButton;
    }

    public PauseReloadButton getPauseButton() {
        return pauseButton.get();
    }

    public void setPauseButton(PauseReloadButton pauseButton) {
        this.pauseButton.set(pauseButton);
    }

    public TerminateButton getTerminateButton() {
        return terminateButton;
    }

    public void setTerminateButton(TerminateButton terminateButton) {
        this.terminateButton = terminateButton;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

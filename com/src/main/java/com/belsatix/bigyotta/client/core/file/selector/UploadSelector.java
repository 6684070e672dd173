/*
 * Contract for turning files into upload entities. The files are given directly, picked in a file
 * or directory chooser, or dropped on the window.
 */
package com.belsatix.bigyotta.client.core.file.selector;

import com.belsatix.bigyotta.client.core.model.UploadEntity;

import java.io.File;
import java.util.List;

import javafx.scene.input.Dragboard;
import javafx.stage.Stage;

public interface UploadSelector {

    List<UploadEntity> select(final List<File> chosenFiles);

    List<UploadEntity> selectWithFileChooser(final Stage stage);

    List<UploadEntity> selectWithDirectoryChooser(final Stage stage);

    List<UploadEntity> selectWithDragAndDrop(final Dragboard dragboard);
}

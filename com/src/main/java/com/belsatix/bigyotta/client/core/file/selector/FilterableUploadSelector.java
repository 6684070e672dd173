/*
 * Turns files chosen in four ways into local upload entities: a list passed in directly, a
 * multi-file chooser, a directory chooser, or a drag-and-drop. Every path follows the same three
 * steps. First, each chosen item is expanded through FileWalker. Next, the items the FileFilter
 * accepts are kept. Last, each kept file is mapped by UploadEntityFactory.createLocalUpload with
 * the uid from the params handler. The dialog and drag paths also show a warning for each chosen
 * item when nothing is accepted. A cancelled dialog, or null or empty input, returns an empty
 * list.
 */
package com.belsatix.bigyotta.client.core.file.selector;

import com.belsatix.bigyotta.client.core.constants.DialogUtils;
import com.belsatix.bigyotta.client.core.file.filter.FileFilter;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.factory.UploadEntityFactory;
import com.belsatix.bigyotta.client.core.utils.FileWalker;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.input.Dragboard;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilterableUploadSelector implements UploadSelector {

    /**
     * Supplies the uid stamped on each upload entity created by mapToUploadEntities.
     */
    private ApplicationSpecificParamsHandler applicationParamsHandler;

    private FileFilter fileFilter;

    @Autowired
    public FilterableUploadSelector(ApplicationSpecificParamsHandler applicationParamsHandler, FileFilter fileFilter) {
        this.applicationParamsHandler = applicationParamsHandler;
        this.fileFilter = fileFilter;
    }

    /**
     * Files handed in directly are expanded and filtered without any warning dialog, even when
     * none of them are accepted.
     */
    @Override
    public List<UploadEntity> select(List<File> chosenFiles) {
        if (chosenFiles == null || chosenFiles.isEmpty())
            return Collections.emptyList();

        List<File> acceptableFiles = findAcceptableFiles(chosenFiles);
        return mapToUploadEntities(acceptableFiles);
    }

    @Override
    public List<UploadEntity> selectWithFileChooser(final Stage stage) {
        FileChooser fileChooser = new FileChooser();
        // The dialog returns null when cancelled, which yields an empty result and no warning.
        List<File> chosenFiles = fileChooser.showOpenMultipleDialog(stage);
        if (chosenFiles == null || chosenFiles.isEmpty())
            return Collections.emptyList();

        List<File> acceptableFiles = findAcceptableFiles(chosenFiles);

        // Warnings appear only when nothing passes, one per chosen item. If at least one file is
        // accepted, the rejected ones are dropped silently.
        if (acceptableFiles.isEmpty()) {
            chosenFiles.forEach(this::showWarning);
        }

        return mapToUploadEntities(acceptableFiles);
    }

    @Override
    public List<UploadEntity> selectWithDirectoryChooser(final Stage stage) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File chosenDirectory = directoryChooser.showDialog(stage);
        if (chosenDirectory == null)
            return Collections.emptyList();

        // The chosen directory is expanded like any other chosen item. A single warning naming it
        // is shown when none of its files pass the filter.
        List<File> acceptableFiles = findAcceptableFiles(Collections.singletonList(chosenDirectory));

        if (acceptableFiles.isEmpty()) {
            showWarning(chosenDirectory);
        }

        return mapToUploadEntities(acceptableFiles);
    }

    @Override
    public List<UploadEntity> selectWithDragAndDrop(final Dragboard dragboard) {
        List<File> chosenFiles = dragboard.getFiles();
        if (chosenFiles == null || chosenFiles.isEmpty())
            return Collections.emptyList();

        List<File> acceptableFiles = findAcceptableFiles(chosenFiles);

        if (acceptableFiles.isEmpty()) {
            chosenFiles.forEach(this::showWarning);
        }

        return mapToUploadEntities(acceptableFiles);
    }

    /**
     * A new FileWalker maps each chosen item to a collection of files, and the collections are
     * concatenated in input order. Only the files the FileFilter accepts remain.
     */
    private List<File> findAcceptableFiles(final List<File> files) {
        FileWalker fileWalker = new FileWalker();
        return files
                .stream()
                .map(fileWalker::listFiles)
                .flatMap(Collection::stream)
                .filter(fileFilter::accept)
                .collect(Collectors.toList());
    }

    /**
     * Picks the directory or file dialog by what the item is on disk, and shows only its name.
     */
    private void showWarning(final File chosenFile) {
        if (chosenFile.isDirectory()) {
            DialogUtils.showDirectoryNotAllowedDialog(chosenFile.getName());
        } else {
            DialogUtils.showFileNotAllowedDialog(chosenFile.getName());
        }
    }

    private List<UploadEntity> mapToUploadEntities(final List<File> flatFiles) {
        return flatFiles
                .stream()
                .map(file -> UploadEntityFactory.createLocalUpload(applicationParamsHandler.getUid(), file))
                .collect(Collectors.toList());
    }
}

package com.belsatix.bigyotta.client.core.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Flattens a chosen file or folder into the files it holds.
 */
public class FileWalker {

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * @param file a file or a folder
     * @return the file itself, or all files inside the folder and its sub-folders (sorted by path); none for a missing path
     */
    public List<File> listFiles(File file) {
        // A single file gives an immutable one-element list. A folder gives a new ArrayList.
        if (file.isFile()) {
            return Collections.singletonList(file);
        }
        if (!file.isDirectory()) {
            return Collections.emptyList();
        }

        List<File> files = new ArrayList<>();
        walk(file, files);
        return files;
    }

    private void walk(File directory, List<File> files) {
        File[] children = directory.listFiles();
        // listFiles gives null when the folder can't be read. That folder is skipped and the walk
        // goes on.
        if (children == null) {
            logger.warn("Unable to list folder {}", directory);
            return;
        }

        // Children are sorted so sibling order is the same on every run, whatever the file system
        // returns.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, files);
            } else if (child.isFile()) {
                files.add(child);
            }
        }
    }
}

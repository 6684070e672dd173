/*
 * Loads name suffixes from a classpath resource at startup, one per line, and uses them to decide
 * whether a file is acceptable. A plain file passes if its lower-cased name ends with any suffix,
 * and a directory passes if any entry beneath it passes. init has to run before the filter is
 * used: until then the suffix list is empty and the pattern list is null. getPatterns exposes the
 * same suffixes with a leading "*".
 */
package com.belsatix.bigyotta.client.core.file.filter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class FileExtensionFilter implements FileFilter {
    private static final Logger logger = LoggerFactory.getLogger(FileExtensionFilter.class);

    /**
     * Starts empty, so accept returns false instead of throwing if called before init.
     */
    private List<String> fileExtensions = Collections.emptyList();
    private List<String> fileExtensionPatterns;

    @Value("classpath:allowed-file-extensions")
    private Resource extensionsResource;

    @PostConstruct
    public void init() {
        // If reading fails part way, the lines read so far are kept and only a warning is logged.
        fileExtensions = new ArrayList<>();
        try (Scanner in = new Scanner(extensionsResource.getInputStream())) {
            while (in.hasNextLine()) {
                fileExtensions.add(in.nextLine());
            }
        } catch (IOException e) {
            logger.warn("Failed to read extensions", e);
        }
        // Empty lines are dropped here but stay in fileExtensions, where endsWith("") is true for
        // every name.
        fileExtensionPatterns = fileExtensions.stream()
                .filter(ext -> !ext.isEmpty())
                .map(ext -> "*" + ext)
                .collect(Collectors.toList());
    }

    @Override
    public boolean accept(File file) {
        // links are not followed: /sys and /proc hold link cycles, through which "/" was never listed
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] files = file.listFiles();
            // a folder that can't be read holds nothing to upload
            for (File f : files == null ? new File[0] : files) {
                // Depth-first search that stops at the first accepted entry, so a large tree with
                // an early match is not fully walked.
                if (accept(f)) {
                    return true;
                }
            }
            return false;
        } else {
            return verifyFileExtension(file);
        }
    }

    @Override
    public List<String> getPatterns() {
        return fileExtensionPatterns;
    }

    private boolean verifyFileExtension(File file) {
        // Only the name is lower-cased, and suffixes are compared as written, so an upper-case
        // ASCII letter in a suffix never matches.
        String fileName = file.getName().toLowerCase();
        return fileExtensions.stream().anyMatch(ext -> fileName.endsWith(ext));
    }
}

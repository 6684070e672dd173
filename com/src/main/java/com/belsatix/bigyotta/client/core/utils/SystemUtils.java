package com.belsatix.bigyotta.client.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemUtils {

    private static final Logger logger = LogManager.getLogger(SystemUtils.class);

    /**
     * Path of a resource shipped next to the client's code (the folder that holds the client jar,
     * or the classes folder when run from classes).
     *
     * @param resourceName relative path of the resource, e.g. "ByBrowser.app/Contents/MacOS/ByBrowser"
     * @return absolute path of the resource
     */
    public static String getBundledResource(String resourceName) {
        File codeLocation;
        try {
            // The code source is the jar file when run from a jar, or the classes folder when run
            // from classes.
            codeLocation = new File(SystemUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Unable to locate the client code folder", e);
        }
        // A jar's resources sit in its parent folder, while a classes folder holds them itself.
        File bundleFolder = codeLocation.isDirectory() ? codeLocation : codeLocation.getParentFile();
        return new File(bundleFolder, resourceName).getAbsolutePath();
    }

    /**
     * Run a program, wait for it to end and return what it wrote to its standard output.
     *
     * @param command program to run
     * @param params its arguments
     * @return standard output of the program, trimmed; empty if it could not be run
     */
    public static String exec(String command, String[] params) {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(command);
        commandLine.addAll(Arrays.asList(params));

        try {
            // Standard error goes to this process's own, so only standard output needs reading.
            Process process = new ProcessBuilder(commandLine)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Output is read to the end before waitFor, so a program with much output can't block
            // on a full pipe.
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
            }

            // The exit code is only logged. A failing program still returns whatever it printed.
            int exitCode = process.waitFor();
            logger.debug("Command {} ended with exit code {}", command, exitCode);
            return new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            logger.error("Unable to run " + command, e);
        } catch (InterruptedException e) {
            logger.error("Interrupted while waiting for " + command, e);
            // The interrupted flag is restored so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
        }
        return "";
    }
}

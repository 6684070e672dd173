package com.belsatix.bigyotta.desktop.utils;

import com.belsatix.bigyotta.client.core.utils.PathHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps one running instance of the desktop client: the first instance locks a file in the app folder
 * and holds the lock until it exits; a later instance finds the lock taken.
 */
public class FileLockUtil {

    private static final String LOCK_FILE_NAME = "bigyotta.lock";

    private static final Logger logger = LogManager.getLogger(FileLockUtil.class);

    /**
     * Kept in static fields so the channel and lock stay referenced for the life of the process.
     * The lock is released when the channel is closed or the JVM exits.
     */
    private static FileChannel lockChannel;
    private static FileLock lock;

    /**
     * Tries to take the lock of the app folder's lock file.
     *
     * @return true if another running instance holds the lock
     */
    public static boolean isAppActive() {
        File appFolder = new File(PathHelper.getAppFolderLocation());
        // The result of mkdirs is not checked. If the folder cannot be created, the failure shows
        // up as an IOException when the file is opened.
        appFolder.mkdirs();
        File lockFile = new File(appFolder, LOCK_FILE_NAME);
        try {
            lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
            // tryLock does not block. It returns null when another process holds the lock.
            lock = lockChannel.tryLock();
            if (lock == null) {
                lockChannel.close();
                logger.info("Lock file " + lockFile + " is held by another running instance.");
                return true;
            }
            return false;
        } catch (IOException e) {
            logger.error("Failed to lock file " + lockFile, e);
            IOUtils.closeQuietly(lockChannel);
            return false;
        }
    }
}

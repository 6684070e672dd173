package com.belsatix.bigyotta.client.core.utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Locations of the files the client keeps in its application folder.
 */
public class PathHelper {

    private static final String APP_FOLDER_NAME = "BigYotta";
    private static final String LINUX_APP_FOLDER_NAME = ".bigyotta";
    private static final String DATABASE_FOLDER_NAME = "db";
    private static final String DATABASE_NAME = "bigyotta";
    private static final String LOGS_FOLDER_NAME = "logs";
    private static final String DETAILED_LOGS_FOLDER_NAME = "detailed_logs";
    private static final String APP_VERSION_FILE_NAME = "version";
    private static final String CUBE_HTML_FILE_NAME = "cube.html";

    /**
     * Application folder (created if missing), ending with a file separator:
     * %APPDATA%\BigYotta\ on Windows, ~/Library/Application Support/BigYotta/ on macOS, ~/.bigyotta/ elsewhere.
     */
    public static String getAppFolderLocation() {
        String userHome = System.getProperty("user.home");
        String appFolder;
        switch (OsHelper.getOs()) {
            case WINDOWS:
                // APPDATA may be unset, and the user home is used in that case.
                String appData = System.getenv("APPDATA");
                appFolder = (appData != null ? appData : userHome) + File.separator + APP_FOLDER_NAME;
                break;
            case MACOS:
                appFolder = userHome + File.separator + "Library" + File.separator + "Application Support"
                        + File.separator + APP_FOLDER_NAME;
                break;
            default:
                appFolder = userHome + File.separator + LINUX_APP_FOLDER_NAME;
                break;
        }

        File appFolderFile = new File(appFolder);
        // This is checked on every call, so the folder is made again if it was removed while the
        // client runs.
        if (!appFolderFile.exists()) {
            appFolderFile.mkdirs();
        }
        // Callers append names directly, so the separator at the end is part of the contract.
        return appFolder + File.separator;
    }

    /**
     * H2 database path (H2 adds its own file suffix), used as "jdbc:h2:" + path.
     */
    public static String getDatabasePath() {
        // E.g. on Linux this is ~/.bigyotta/db/bigyotta, which DbUtils opens as "jdbc:h2:" plus
        // this path.
        return getAppFolderLocation() + DATABASE_FOLDER_NAME + File.separator + DATABASE_NAME;
    }

    /**
     * Folder of the client logs (logs/client.log, logs/client_session.log and rolled client logs).
     */
    public static Path getLogsPath() {
        // Each of these getters calls getAppFolderLocation, so each may create the app folder.
        return Paths.get(getAppFolderLocation(), LOGS_FOLDER_NAME);
    }

    /**
     * Folder that receives the zipped detailed log; it is cleared each time a detailed log is made.
     */
    public static Path getDetailedLogsPath() {
        return Paths.get(getAppFolderLocation(), DETAILED_LOGS_FOLDER_NAME);
    }

    /**
     * File holding the version of the client that last ran.
     */
    public static String getAppVersionFileLocation() {
        return getAppFolderLocation() + APP_VERSION_FILE_NAME;
    }

    /**
     * Generated HTML page of the Rubik's cube panel.
     */
    public static String getCubeHTMLFileLocation() {
        return getAppFolderLocation() + CUBE_HTML_FILE_NAME;
    }
}

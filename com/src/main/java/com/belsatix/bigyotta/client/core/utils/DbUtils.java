package com.belsatix.bigyotta.client.core.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens and closes the client's embedded H2 database (the one the data source connects to).
 */
public class DbUtils {

    private static final Logger logger = LogManager.getLogger(DbUtils.class);

    private static final String DB_USER = "sa";
    private static final String DB_PASSWORD = "";

    /**
     * Opens the database once (creating it if missing), so a database that can't be opened,
     * e.g. locked by another running client, is found at start.
     *
     * @throws SQLException if the database can't be opened
     */
    public static void startDB() throws SQLException {
        // The connection is closed right away. Only whether it can be opened matters here.
        try (Connection connection = getConnection()) {
            logger.info("Database {} started (H2 {})", PathHelper.getDatabasePath(),
                    connection.getMetaData().getDatabaseProductVersion());
        }
    }

    /**
     * Shuts the database down, closing its files.
     *
     * @throws SQLException if the database can't be reached or shut down
     */
    public static void stopDB() throws SQLException {
        // SHUTDOWN closes the database for every open connection, not only this one. A database
        // not yet open is opened first, just to be shut down.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
            logger.info("Database {} stopped", PathHelper.getDatabasePath());
        }
    }

    private static Connection getConnection() throws SQLException {
        // In embedded mode the database files live at the given path and are created if missing.
        return DriverManager.getConnection("jdbc:h2:" + PathHelper.getDatabasePath(), DB_USER, DB_PASSWORD);
    }
}

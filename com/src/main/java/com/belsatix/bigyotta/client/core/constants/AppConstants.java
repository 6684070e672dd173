package com.belsatix.bigyotta.client.core.constants;

import com.belsatix.bigyotta.client.core.file.types.CompressionType;
import com.belsatix.bigyotta.client.core.file.types.HashType;

import org.apache.logging.log4j.Level;

/**
 * The URLs and scheme are read from JVM system properties once, when this class is initialised, so
 * setting a property later has no effect. STATE_LEVEL 350 sits between WARN (300) and INFO (400).
 */
public class AppConstants {

    /**
     * Version of this client.
     */
    public static final Version CLIENT_APP_VERSION = new Version("1.0.0");

    /**
     * Log level of the messages about the state of the uploads; more severe than INFO, so it's logged wherever INFO is.
     */
    public static final Level STATE_LEVEL = Level.forName("STATE", 350);

    /**
     * Hash sent with each USF.
     */
    public static final HashType APP_HASH_TYPE = HashType.CRC32;

    /**
     * Compression of the USF payload.
     */
    public static final CompressionType APP_COMPRESSION_TYPE = CompressionType.NONE;

    /**
     * Base URL of the cloud controller (JVM system property bigyotta.cc.url).
     */
    public static final String CC_URL = System.getProperty("bigyotta.cc.url", "https://cc.example:443");

    /**
     * Page probed to tell whether the internet connection is available (JVM system property bigyotta.connection.url).
     */
    public static final String CONNECTION_CHECK_URL = System.getProperty("bigyotta.connection.url", "https://status.example/connection.html");

    /**
     * Base URL of the log server (JVM system property bigyotta.log.url).
     */
    public static final String LOG_SERVER_URL = System.getProperty("bigyotta.log.url", "https://secure1.logs.example:443");

    /**
     * Scheme used to reach the upload hosts by the hostname the cloud controller hands out (JVM system property bigyotta.uc.scheme).
     */
    public static final String UC_SCHEME = System.getProperty("bigyotta.uc.scheme", "https");
}

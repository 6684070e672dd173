/*
 * Uploads the client's rolled log files and builds a zipped bundle of all client logs. handle asks
 * LogSender for the date of the last log the server loaded for the registered user. It then sends
 * the rolled logs dated strictly after that date, one by one in name order. scheduleHandling runs
 * handle repeatedly on a single-thread scheduler, and stopHandling shuts that scheduler down; both
 * guard the shared scheduler field with one lock. prepareDetailedLog is static and does not touch
 * that state. It empties a destination folder and writes every client log, gzip-decoded where
 * needed, into one zip entry.
 */
package com.belsatix.bigyotta.client.core.log;

import com.belsatix.bigyotta.client.core.file.handlers.IRegistrationHandler;
import com.belsatix.bigyotta.client.core.utils.PathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StringUtils;

@Service
public class LogsManager {

    private static final Logger logger = LoggerFactory.getLogger(LogsManager.class);

    /**
     * Matches the active log and rolled logs, such as client.log, client.YYYY-MM-DD.log and
     * client.YYYY-MM-DD-HH.log.gz. It is used when collecting logs for the zip.
     */
    private static final String CLIENT_LOG_REGEX = "^client\\.(?<datetime>\\d{4}-\\d{2}-\\d{2}(?<time>-\\d{2})?\\.)?log(\\.gz)?$";
    /**
     * Matches the same shapes, but the date part is required, so the active client.log never
     * matches and handle never sends it. Here the datetime group stops before the trailing dot.
     */
    private static final String CLIENT_ROLLED_LOG_REGEX = "^client\\.(?<datetime>\\d{4}-\\d{2}-\\d{2}(?<time>-\\d{2})?)\\.log(\\.gz)?$";
    private static final String DETAILED_LOG_ZIP_ENTRY_NAME = "client.log";
    private static final String COMPRESSED_ROLLED_LOG_EXTENSION = ".gz";
    /**
     * Used only for names with an hour part: client.YYYY-MM-DD-HH.log gives the datetime text
     * YYYY-MM-DD-HH, which parses to the start of that hour.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd-HH";
    private static final String DATETIME_REGEX_GROUP = "datetime";
    private static final String TIME_REGEX_GROUP = "time";
    /**
     * Delays are in minutes. The first run comes one minute after scheduling, then each later run
     * starts twenty minutes after the previous one finishes.
     */
    private static final int SCHEDULER_EXECUTION_DELAY = 20;
    private static final int SCHEDULER_INITIAL_DELAY = 1;

    @Autowired private IRegistrationHandler registrationHandler;
    @Autowired private LogSender logSender;

    /**
     * Null until scheduleHandling runs, and null again after stopHandling.
     */
    private ScheduledExecutorService scheduler;
    private final ReentrantLock schedulerLock = new ReentrantLock();

    /**
     * Any exception from listing the folder, fetching the last loaded date or sending is logged
     * and swallowed. So one failed send skips the remaining logs until the next run, and a
     * scheduled run never ends the fixed-delay schedule by throwing.
     */
    public void handle() {
        logger.debug("Handling client logs");

        String userIdentifier = registrationHandler.getUserIdentifier();

        Path logsPath = PathHelper.getLogsPath();

        try (Stream<Path> logs = Files.list(logsPath)) {
            LocalDateTime lastLoadedLogFileDate = logSender.getDateOfLastLoadedLogFile(userIdentifier);

            Predicate<Path> rolledLogNamePredicate = new RolledLogNamePredicate(lastLoadedLogFileDate);

            // Only the file name is tested by the predicate, and it is then resolved back to a
            // full path. sorted with forEachOrdered sends logs in ascending name order, which is
            // chronological for zero-padded names of the same shape.
            logs.filter(path -> Files.isRegularFile(path))
                    .map(Path::getFileName)
                    .filter(rolledLogNamePredicate)
                    .sorted()
                    .map(filename -> logsPath.resolve(filename))
                    .forEachOrdered(log -> logSender.send(log, userIdentifier));
        } catch (Exception e) {
            logger.warn("Failed to send client logs to server", e);
        }
    }

    /**
     * Shuts down any earlier scheduler first, so repeated calls leave one active schedule instead
     * of stacking thread pools.
     */
    public void scheduleHandling() {
        stopHandling();

        schedulerLock.lock();
        try {
            this.scheduler = Executors.newScheduledThreadPool(1);
            this.scheduler.scheduleWithFixedDelay(this::handle, SCHEDULER_INITIAL_DELAY, SCHEDULER_EXECUTION_DELAY, TimeUnit.MINUTES);
        } catch (Exception e) {
            logger.warn("Failed to schedule logs handling");
        } finally {
            schedulerLock.unlock();
        }
    }

    /**
     * shutdown cancels further periodic runs but lets a run already in progress finish. The field
     * is cleared even if shutdown throws, so a later scheduleHandling starts fresh.
     */
    public void stopHandling() {
        if (scheduler == null) {
            return;
        }

        schedulerLock.lock();
        try {
            scheduler.shutdown();
        } catch (Exception e) {
            logger.warn("Failed to stop logs handling");
        } finally {
            scheduler = null;
            schedulerLock.unlock();
        }
    }

    /**
     * Clears destinationFolder and writes all client logs, concatenated into a single client.log entry,
     * to a zip archive named client_{date_time}.zip inside it.
     *
     * @param destinationFolder folder that receives the zip archive
     * @throws Exception if destinationFolder cannot be cleared or the zip archive cannot be written
     */
    public static void prepareDetailedLog(Path destinationFolder) throws Exception {
        prepareFolder(destinationFolder);

        Path detailedLogZippedPath = destinationFolder.resolve("client_" + getCurrentDateTimeFormatted() + ".zip");

        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(detailedLogZippedPath))) {
            ZipEntry ze = new ZipEntry(DETAILED_LOG_ZIP_ENTRY_NAME);
            zos.putNextEntry(ze);

            // Every log is streamed into the same entry in 1 KB chunks. The entry is therefore the
            // plain concatenation of the logs, in the order getAllClientLogs returns them.
            final byte[] buffer = new byte[1024];
            final File logsDir = PathHelper.getLogsPath().toFile();
            for (File log : getAllClientLogs(logsDir)) {
                try (InputStream in = getLogInputStream(log)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } catch (Exception e) {
                    logger.warn("Unable to read log '{}'", log);
                }
            }

            zos.closeEntry();
        } catch (Exception e) {
            logger.warn("Failed to generate detailed log '{}'", detailedLogZippedPath, e);
            throw e;
        }
    }

    /**
     * Natural File order compares path names, and digits sort before 'l'. So every dated rolled
     * log comes before the active client.log, and the current log ends the concatenation.
     */
    private static List<File> getAllClientLogs(final File logsDir) {
        final List<File> logs = Arrays.asList(logsDir.listFiles((dir, name) -> name.matches(CLIENT_LOG_REGEX)));
        logs.sort(Comparator.naturalOrder());
        return logs;
    }

    /**
     * Files ending in .gz are wrapped in a GZIPInputStream, so compressed rolled logs go into the
     * zip as plain text.
     */
    private static InputStream getLogInputStream(final File log) throws IOException {
        InputStream logStream = new FileInputStream(log);
        if (log.getName().endsWith(COMPRESSED_ROLLED_LOG_EXTENSION)) {
            try {
                logStream = new GZIPInputStream(logStream);
            } catch (IOException e) {
                logStream.close();
                throw e;
            }
        }
        return logStream;
    }

    private static void prepareFolder(Path destinationFolder) throws IOException {
        try {
            // The filesystem root is never deleted. For the root, the method logs and returns
            // without deleting or creating anything.
            if (destinationFolder.equals(Paths.get("/"))) {
                logger.info("Prohibited to delete folder");
                return;
            }
            // Existing contents are removed recursively before the folder is recreated, so on
            // success the destination holds only the new archive. createDirectory requires the
            // parent folder to exist.
            FileSystemUtils.deleteRecursively(destinationFolder.toFile());
            Files.createDirectory(destinationFolder);
        } catch (Exception e) {
            logger.warn("Failed to prepare folder '{}'", destinationFolder, e);
            throw e;
        }
    }

    private static String getCurrentDateTimeFormatted() {
        // Gives the zip name second precision, for example client_DD_MM_YYYY_HH_mm_ss.zip.
        DateFormat df = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
        Date today = Calendar.getInstance().getTime();
        return df.format(today);
    }

    /**
     * Accepts rolled log names whose embedded date is strictly after the server's last loaded
     * date. A file stamped exactly at that time is not sent again.
     */
    private class RolledLogNamePredicate implements Predicate<Path> {

        private final LocalDateTime lastLoadedLogTime;

        public RolledLogNamePredicate(final LocalDateTime lastLoadedLogTime) {
            this.lastLoadedLogTime = lastLoadedLogTime;
        }

        @Override
        public boolean test(Path logFileNamePath) {
            LocalDateTime timeOfLogFile = parseRolledLogFileAndFetchDate(logFileNamePath.toString());
            return timeOfLogFile != null && timeOfLogFile.isAfter(lastLoadedLogTime);
        }

        private LocalDateTime parseRolledLogFileAndFetchDate(final String logFileName) {
            logger.trace("Parsing rolled log: {}", logFileName);

            final Matcher matcher = Pattern.compile(CLIENT_ROLLED_LOG_REGEX).matcher(logFileName);

            // The ^ and $ anchors make find act as a whole-name match. Names that do not match
            // return null, and test rejects them.
            if (matcher.find()) {
                final String dateTime = matcher.group(DATETIME_REGEX_GROUP);
                final String time = matcher.group(TIME_REGEX_GROUP);

                DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE;
                // Hourly names parse with the hour pattern, and daily names parse as an ISO date
                // at midnight. For example, client.YYYY-MM-DD.log becomes midnight of that day, so
                // it passes only if the last loaded time is earlier than that midnight.
                if (!StringUtils.isEmpty(time)) {
                    formatter = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT);
                    return LocalDateTime.parse(dateTime, formatter);
                }

                final LocalDate date = LocalDate.parse(dateTime, formatter);
                return LocalDateTime.of(date, LocalTime.MIN);
            }

            return null;
        }
    }


}

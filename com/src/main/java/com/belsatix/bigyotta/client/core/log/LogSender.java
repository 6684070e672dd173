/*
 * Asks the cloud controller for the date of the last log file it loaded for a user. Uploads one
 * log file as a multipart POST to the log server, retrying through the injected RetryTemplate.
 */
package com.belsatix.bigyotta.client.core.log;

import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.helpers.HttpHelper;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;

@Service
public class LogSender {

    /**
     * The file goes in the part named logFile, and the user goes in the username field.
     */
    private static final String LOG_UPLOAD_ENDPOINT = AppConstants.LOG_SERVER_URL + "/by/cc/uploadLog";
    private static final String LOG_FILE_NAME = "logFile";
    private static final String USERNAME_ATTRIBUTE = "username";

    @Autowired private ICloudControllerDAL cloudControllerDAL;
    @Autowired private RetryTemplate retryTemplate;

    public LocalDateTime getDateOfLastLoadedLogFile(String user) {
        return cloudControllerDAL.getDateOfLastLoadedLogFile(user);
    }

    public void send(Path log, String user) {
        Map<String, String> params = Collections.singletonMap(USERNAME_ATTRIBUTE, user);
        // requireNonNull turns a null result from doPostFile into an exception, so the
        // RetryTemplate counts it as a failed attempt and retries. Once the retries are exhausted,
        // the last exception reaches the caller.
        retryTemplate.execute((context) -> Objects.requireNonNull(HttpHelper.doPostFile(LOG_UPLOAD_ENDPOINT, LOG_FILE_NAME, log.toFile(), params)));
    }
}

package com.belsatix.bigyotta.client.core.utils;

import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.helpers.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends JSON requests to the cloud controller.
 */
public class InternetHelperUtil {

    private static final Logger logger = LogManager.getLogger(InternetHelperUtil.class);

    private static final int READ_TIMEOUT = 60000;
    private static final int RETRY_DELAY = 2000;
    private static final int CONNECTION_WAIT_DELAY = 1000;

    /**
     * POSTs a JSON body to the given URL and returns the body of the response.
     *
     * @param connectivityCheckBean
     *          - tells whether the internet connection is available
     * @param url
     *          - URL to post to
     * @param json
     *          - request body
     * @param retries
     *          - number of attempts to make
     * @param waitForConnection
     *          - wait until the internet connection is available before each attempt
     * @return the response body, or null if no attempt succeeded
     */
    public static String makeJsonPostRequest(ConnectivityCheckBean connectivityCheckBean, String url, String json,
                                             int retries, boolean waitForConnection) {
        int attempt = 0;
        // The do-while makes at least one attempt even when retries is 0 or negative.
        do {
            if (waitForConnection) {
                // This can block with no time limit while the connection is down.
                waitForConnection(connectivityCheckBean);
            }
            try {
                return postJson(url, json);
            } catch (Exception e) {
                logger.warn("Attempt #{} of POST to {} failed: {}", attempt + 1, url, e.getMessage());
            }
            attempt++;
            // The delay only falls between attempts, so 3 retries wait 2 × 2 s on top of the
            // request times.
            if (attempt < retries) {
                TimeUtil.sleep(RETRY_DELAY);
            }
        } while (attempt < retries);
        return null;
    }

    private static void waitForConnection(ConnectivityCheckBean connectivityCheckBean) {
        // The warning is logged once per wait, not once per poll.
        boolean logged = false;
        while (!connectivityCheckBean.isInternetAlive()) {
            if (!logged) {
                logger.warn("Internet connectivity issues. Waiting for re-establishment of connection");
                logged = true;
            }
            TimeUtil.sleep(CONNECTION_WAIT_DELAY);
        }
    }

    private static String postJson(String url, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = HttpHelper.openPost(url, "application/json; charset=UTF-8", body.length, READ_TIMEOUT);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // Exactly body.length bytes must be written, matching the fixed length given to
            // openPost.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int responseCode = connection.getResponseCode();
            // A non-2xx status becomes an IOException, so the retry loop treats it like a network
            // failure.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }
}

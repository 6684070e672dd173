package com.belsatix.bigyotta.helpers;

import com.belsatix.bigyotta.client.core.constants.AppConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plain HTTP calls: upload host ping and multipart file upload.
 */
public class HttpHelper {

    private static final Logger logger = LogManager.getLogger(HttpHelper.class);

    private static final String UC_PING_PATH = "/by/uc/ping";
    private static final int PING_TIMEOUT = 5000;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;
    private static final String LINE_END = "\r\n";

    /**
     * Checks that an upload host answers.
     *
     * @param hostname
     *          - upload host name (with port, if any)
     * @throws IOException if the host can't be reached or doesn't answer with a 2xx status
     */
    public static void pingUc(String hostname) throws IOException {
        String url = AppConstants.UC_SCHEME + "://" + hostname + UC_PING_PATH;
        // openConnection doesn't connect yet, so the timeouts and method set here still apply.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(PING_TIMEOUT);
        // Both connect and read wait 5 s, so an unreachable host fails quickly.
        connection.setReadTimeout(PING_TIMEOUT);
        connection.setRequestMethod("GET");
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Upload host " + hostname + " answered ping with HTTP " + responseCode);
            }
            // The body is read to the end so the connection can be reused by keep-alive.
            try (InputStream in = connection.getInputStream()) {
                IOUtils.consume(in);
            }
        } catch (IOException e) {
            // The connection is dropped only on failure, and the exception still goes to the
            // caller.
            connection.disconnect();
            throw e;
        }
    }

    /**
     * Opens a POST connection for a body of the given length and content type.
     *
     * @param readTimeout
     *          - how long to wait for the answer, in milliseconds
     */
    public static HttpURLConnection openPost(String url, String contentType, long length, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body is streamed without buffering. The caller must write exactly length bytes, or
        // the request fails.
        connection.setFixedLengthStreamingMode(length);
        // Callers can add more headers until getOutputStream or getResponseCode opens the
        // connection.
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }

    /**
     * POSTs a file as multipart/form-data together with plain form fields.
     *
     * @param url
     *          - URL to post to
     * @param fileFieldName
     *          - name of the form field holding the file
     * @param file
     *          - file to send
     * @param params
     *          - other form fields
     * @return the response body on success, null otherwise
     */
    public static String doPostFile(String url, String fileFieldName, File file, Map<String, String> params) {
        // The boundary is random, so it is very unlikely to occur in the file or the field values.
        String boundary = "----BigYotta" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            head.append("--").append(boundary).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"").append(LINE_END);
            head.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END).append(LINE_END);
            head.append(param.getValue()).append(LINE_END);
        }
        // The file part comes last, and its bytes follow this head directly.
        head.append("--").append(boundary).append(LINE_END);
        head.append("Content-Disposition: form-data; name=\"").append(fileFieldName)
                .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
        head.append("Content-Type: application/octet-stream").append(LINE_END).append(LINE_END);
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        // The leading line end closes the file part. The boundary with a trailing "--" ends the
        // body.
        byte[] tailBytes = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = openPost(url, "multipart/form-data; boundary=" + boundary,
                    headBytes.length + file.length() + tailBytes.length, READ_TIMEOUT);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(headBytes);
                Files.copy(file.toPath(), out);
                out.write(tailBytes);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                logger.warn("Upload of {} to {} failed with HTTP {}", file, url, responseCode);
                // A non-2xx status and an IOException both give null. The cause is only logged.
                connection.disconnect();
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.warn("Upload of {} to {} failed: {}", file, url, e.getMessage());
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }
}

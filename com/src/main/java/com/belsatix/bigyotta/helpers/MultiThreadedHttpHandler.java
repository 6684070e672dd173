package com.belsatix.bigyotta.helpers;

import com.belsatix.bigyotta.client.core.beans.UsfBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.UsfSegmentedHolder;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Streams USFs to upload hosts. Holds no per-upload state, so USF uploader threads share it.
 */
@Component
public class MultiThreadedHttpHandler {

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Read timeout in milliseconds: 120000 ms is two minutes. It is passed to the POST connection
     * opened in sendUsf.
     */
    private static final int READ_TIMEOUT = 120000;

    /**
     * POSTs the USF data to the upload host, segment by segment, reporting each sent segment as progress.
     * If the transfer doesn't end with a 2xx answer, the progress reported for it is taken back and an exception is thrown.
     *
     * @param fileStatusHandler
     *          - tells whether the file was deleted while sending
     * @param usfBean
     *          - receives the progress of the USF
     * @param uce
     *          - the USF being sent
     * @param hostname
     *          - upload host
     * @param compressedPayload
     *          - USF data
     * @param bduUploadIdentifier
     *          - token of the BDU the USF belongs to
     * @param headers
     *          - USF headers (hash, hash type)
     * @param path
     *          - path on the upload host
     * @throws IOException if the USF wasn't accepted by the upload host
     */
    public void sendUsf(IFileStatusHandler fileStatusHandler, UsfBean usfBean, UsfChunkEntity uce, String hostname,
                        UsfSegmentedHolder compressedPayload, String bduUploadIdentifier, Map<String, String> headers,
                        String path) throws IOException {
        final long fileId = uce.getUc_uf_id();
        final int bduId = uce.getUc_bc_id();
        final int usfId = uce.getUc_id();
        // The path is appended as given, so it must start with its own slash. For example, host
        // "h" and path "/u" give "<scheme>://h/u".
        final String url = AppConstants.UC_SCHEME + "://" + hostname + path;

        // This counts exactly what was passed to usfBean, so the finally block can take back the
        // same amount on failure.
        int bytesReported = 0;
        boolean succeeded = false;
        // The connection is opened before the try. If opening throws, there is no connection to
        // drop and no progress to undo.
        HttpURLConnection connection = HttpHelper.openPost(url, "application/octet-stream", compressedPayload.getSize(), READ_TIMEOUT);
        try {
            connection.setRequestProperty("bdu_token", bduUploadIdentifier);
            connection.setRequestProperty("usf_id", String.valueOf(usfId));
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            try (OutputStream out = connection.getOutputStream()) {
                for (int segment = 0; segment < compressedPayload.getSegmentCount(); segment++) {
                    // Deletion is checked before every segment, so sending stops at the next
                    // segment boundary. The finally block then takes back what was already
                    // reported.
                    if (fileStatusHandler.isDeleted(fileId)) {
                        throw new IOException("File #" + fileId + " was deleted while sending USF #" + usfId + " of BDU #" + bduId);
                    }
                    int segmentSize = compressedPayload.getSegmentSize(segment);
                    out.write(compressedPayload.asByteArray(segment), 0, segmentSize);
                    // Progress is reported only after a segment is written and flushed, so it
                    // never runs ahead of the bytes handed to the stream.
                    out.flush();
                    usfBean.updateProgress(fileId, bduId, usfId, segmentSize);
                    bytesReported += segmentSize;
                }
            }

            // The response code is read only after try-with-resources has closed the output
            // stream.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Upload host " + hostname + " answered USF #" + usfId + " of BDU #" + bduId
                        + " of file #" + fileId + " with HTTP " + responseCode + ": " + readError(connection));
            }
            // The body is read to the end and the connection is not disconnected on success, which
            // lets HttpURLConnection reuse it.
            try (InputStream in = connection.getInputStream()) {
                IOUtils.consume(in);
            }
            succeeded = true;
            logger.info("USF #{} of BDU #{} of file #{} ({}, {} bytes) accepted by {}", usfId, bduId, fileId,
                    compressedPayload.getFilename(), bytesReported, hostname);
        } finally {
            // Any failure lands here: a write error, a deleted file or a non-2xx answer. For
            // example, three 1000-byte segments already reported are taken back with a single
            // -3000 update.
            if (!succeeded) {
                connection.disconnect();
                if (bytesReported != 0) {
                    usfBean.updateProgress(fileId, bduId, usfId, -bytesReported);
                }
            }
        }
    }

    /**
     * Returns the error body as UTF-8. It returns an empty string if there is no error stream or
     * it cannot be read, so the failure message can always be built.
     */
    private String readError(HttpURLConnection connection) {
        try (InputStream err = connection.getErrorStream()) {
            return err == null ? "" : IOUtils.toString(err, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}

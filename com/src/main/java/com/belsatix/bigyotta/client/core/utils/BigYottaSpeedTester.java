/*
 * Measures upload bandwidth in Mbit/s. testSpeed asks the cloud controller for an upload host,
 * giving no BDU token and the user's auth token. It builds test data with FakeUsfSegmentedHolder
 * and passes host and data to upload, which POSTs every segment and times the round trip. The
 * speed comes from data size and elapsed time, and the test data is released whether or not the
 * upload succeeds. A missing host, a non-2xx status or a transport failure reaches the caller as
 * IOException.
 */
package com.belsatix.bigyotta.client.core.utils;

import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.response.BduNodeHostnameResponse;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.FakeUsfSegmentedHolder;
import com.belsatix.bigyotta.client.core.file.handlers.impl.UsfSegmentedHolder;
import com.belsatix.bigyotta.helpers.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Measures the client upload speed by sending test data to an upload host named by the cloud controller.
 */
@Component
public class BigYottaSpeedTester {

    private static final Logger logger = LogManager.getLogger(BigYottaSpeedTester.class);

    private static final String SPEED_TEST_PATH = "/by/uc/speedtest";
    private static final String SPEED_TEST_DATA_NAME = "speedtest";
    private static final int READ_TIMEOUT = 120000;

    @Autowired
    private ICloudControllerDAL cloudControllerDal;

    @Autowired
    private ApplicationSpecificParamsHandler applicationSpecificParamsHandler;

    /**
     * Uploads test data to an upload host and measures the speed.
     *
     * @return upload speed in Mbit/s
     * @throws IOException if no upload host is given or the upload fails
     */
    public double testSpeed() throws IOException {
        BduNodeHostnameResponse nodeHostnameResponse = cloudControllerDal.requestNodeHostname(null,
                applicationSpecificParamsHandler.getUserAuthToken());
        // A nodeStatus of 0 counts the same as no answer, so the hostname is used only with a
        // non-zero status.
        if (nodeHostnameResponse == null || nodeHostnameResponse.getNodeStatus() == 0) {
            throw new IOException("Cloud controller gave no upload host for the speed test");
        }
        String hostname = nodeHostnameResponse.getHostname();

        UsfSegmentedHolder testData = new FakeUsfSegmentedHolder(new File(SPEED_TEST_DATA_NAME), 0, 0).read();
        try {
            long elapsedNanos = upload(hostname, testData);
            // Elapsed time is clamped to at least 1 ns, so the division below never produces
            // Infinity.
            double seconds = Math.max(elapsedNanos, 1) / 1_000_000_000d;
            // Bytes times 8 gives bits, divided by 1,000,000 gives megabits, then divided by
            // seconds. For example, 5,000,000 bytes in 2.0 s gives 40,000,000 / 1,000,000 / 2 = 20
            // Mbit/s.
            double speed = testData.getSize() * 8d / 1_000_000d / seconds;
            logger.info("Sent {} bytes of test data to {} in {} s", testData.getSize(), hostname, seconds);
            return speed;
        } finally {
            // In finally so release runs even when upload throws.
            testData.release();
        }
    }

    /*
     * POSTs the test data and returns the time from the start of the request to the end of the answer, in nanoseconds
     */
    private long upload(String hostname, UsfSegmentedHolder testData) throws IOException {
        String url = AppConstants.UC_SCHEME + "://" + hostname + SPEED_TEST_PATH;
        // The clock starts before the connection is opened, so connection setup, sending, the
        // host's answer and reading its body all count. The result is therefore below raw
        // throughput.
        long start = System.nanoTime();
        HttpURLConnection connection = HttpHelper.openPost(url, "application/octet-stream", testData.getSize(), READ_TIMEOUT);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                for (int segment = 0; segment < testData.getSegmentCount(); segment++) {
                    // Writes the segments in order, taking only getSegmentSize(segment) bytes from
                    // each segment's array.
                    out.write(testData.asByteArray(segment), 0, testData.getSegmentSize(segment));
                }
            }
            // Read after the output stream is closed, so the whole body has been sent. Any status
            // outside 2xx fails the test instead of yielding a speed.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Upload host " + hostname + " answered the speed test with HTTP " + responseCode);
            }
            try (InputStream in = connection.getInputStream()) {
                // The answer body is read to its end, so the clock stops only once the host has
                // finished responding.
                IOUtils.consume(in);
            }
            return System.nanoTime() - start;
        } finally {
            // Runs on every path, including the status and stream failures above.
            connection.disconnect();
        }
    }
}

package com.belsatix.bigyotta.client.core.file.handlers.impl;

import com.google.common.collect.ImmutableMap;
import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.client.core.beans.UsfBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.constants.RateLimitSpeed;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.events.ReactorEventHandler;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.file.handlers.ILocalFileTransferHandler;
import com.belsatix.bigyotta.client.core.file.types.CompressionType;
import com.belsatix.bigyotta.client.core.file.types.HashType;
import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.scheduler.UploadHostAvailabilityMonitor;
import com.belsatix.bigyotta.client.core.status.FileTransferStatus;
import com.belsatix.bigyotta.client.core.utils.CompressionUtil;
import com.belsatix.bigyotta.client.core.utils.HashUtil;
import com.belsatix.bigyotta.client.core.utils.TimeUtil;
import com.belsatix.bigyotta.client.core.utils.UsfBduBlockingKeysUtil;
import com.belsatix.bigyotta.helpers.HttpHelper;
import com.belsatix.bigyotta.helpers.MultiThreadedHttpHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Caches each USF's read payload and header under the same blocking key until handleUSF sends it,
 * and tracks BDU host connection failures.
 */
@Component
public class LocalFileTransferHandlerImpl implements ILocalFileTransferHandler {

    @Autowired
    private IFileStatusHandler fileStatusHandler;

    @Autowired
    private UsfBean usfBean;

    @Autowired
    private ReactorEventHandler reactor;

    @Autowired
    private ConnectivityCheckBean connectivityCheckBean;

    @Autowired
    private MultiThreadedHttpHandler multiThreadedHttpHandler;

    @Autowired
    private UploadHostAvailabilityMonitor uploadHostAvailabilityMonitor;


    private final Logger logger = LogManager.getLogger(getClass());


    /** Is file transfer operations stopped based on user action of global system state */
    private volatile FileTransferStatus globalFilesTransferStatus = FileTransferStatus.INACTIVE;

    /** Server availability journal keeps information about server availability according to number of failures to connect */
    private Map<String, AtomicInteger> hostConnectionFails = Collections.synchronizedMap(new HashMap<>());

    private long userUploadMaxSpeed = RateLimitSpeed.UNLIMITED.getAmountInBits();


    private Map<String, Map<String, String>> usfHeaders = new ConcurrentHashMap<>();

    private Map<String, UsfSegmentedHolder> usfData = new ConcurrentHashMap<>();


    /**
     * User speed limit is not applied; the requested value is ignored.
     *
     * @param speedInbitsPerSec
     *          - speed in bits per second (0 for no limits)
     */
    @Override
    public void setUserLimitedSpeed(long speedInbitsPerSec) {
    }

    /**
     * If user has set application speed limit - return that limit in bits per second
     */
    @Override
    public long getUserLimitedSpeed() {
        return userUploadMaxSpeed;
    }

    /**
     * Get user maximum upload speed in Bps (bits per second).
     *
     * @return user maximum upload speed in Bps.
     */
    @Override
    public long getUserMaxUploadSpeed() {
        return userUploadMaxSpeed;
    }

    /**
     * Check if we are still pre-loading data for a USF upload.
     *
     * @return true if still pre-loading USF data, false otherwise.
     */
    @Override
    public boolean isPreloadingData(int bduSequenceNumber, int usfSequenceNumber, long fileIdentifier) {
        // The key must be built from the same three numbers as in preCalculateUsfHeader and
        // handleUSF, or the cached entries are not found.
        String key = UsfBduBlockingKeysUtil.getUsfBlockingKey(usfSequenceNumber, bduSequenceNumber, fileIdentifier);

        // True only while both caches hold the key and one entry is empty; a key with no cached
        // data or no header yields false.
        if (usfData.containsKey(key) && usfHeaders.containsKey(key)) {
            if (usfData.containsKey(key) && usfData.get(key).getSize() == 0) {
                return true;
            }
            if (usfHeaders.containsKey(key) && usfHeaders.get(key).size() == 0) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Pre-calculate USF header: read file chunk and calculate hash.
     *
     * @throws Exception if there is an issue reading file chunk or calculating the hash.
     */
    @Override
    public void preCalculateUsfHeader(String bduUploadIdentifier,
                                      long fileIdentifier,
                                      int bduSequenceNumber,
                                      int usfSequenceNumber,
                                      String path, long startPosition,
                                      long endPosition) throws Exception {
        UsfSegmentedHolder compressedPayload;

        // A repeated call for a key that is already cached reuses the stored chunk and header
        // instead of reading and hashing again.
        final String key = UsfBduBlockingKeysUtil.getUsfBlockingKey(usfSequenceNumber, bduSequenceNumber, fileIdentifier);

        HashType hashType = AppConstants.APP_HASH_TYPE;

        // See if we need to read data
        if (!usfData.containsKey(key)) {
            File bigFile = new File(path);
            CompressionType compressionType = AppConstants.APP_COMPRESSION_TYPE;
            compressedPayload = readFileChunk(fileIdentifier, startPosition, endPosition, bigFile, compressionType);
            // Data is cached before the header, so for a short time a key can have data but no
            // header.
            usfData.put(key, compressedPayload);
        } else {
            compressedPayload = usfData.get(key);
        }

        // If we haven't calculated a header previously
        if (!usfHeaders.containsKey(key)) {
            Map<String, String> parameters = new HashMap<>();
            // The hash is taken over the payload held in the holder, which is what gets sent, not
            // over the file range.
            parameters.put("hash", getPayloadHashAsByteArray(compressedPayload, hashType));
            parameters.put("hash_type", hashType.toString().toLowerCase());
            usfHeaders.put(key, parameters);
        }
    }


    /**
     * Send the pre-loaded file chunk (USF - Upload Segment File) to the BDU host and drop the cached data.
     *
     * @throws Exception if there is an issue establishing communication with BDU.
     */
    @Override
    public void handleUSF(UsfChunkEntity uce, BduChunkEntity bce, String path, long startPosition, long endPosition) throws Exception {
        final long fileId = uce.getUc_uf_id();
        final String hostname = bce.getBc_uf_hostname();
        final String bduUploadIdentifier = bce.getBc_token();
        final int bduSequenceNumber = uce.getUc_bc_id();
        final int usfSequenceNumber = uce.getUc_id();
        // Same key rule as preCalculateUsfHeader; if nothing was preloaded for it, a null payload
        // and header are passed on.
        final String key = UsfBduBlockingKeysUtil.getUsfBlockingKey(usfSequenceNumber, bduSequenceNumber, fileId);

        UsfSegmentedHolder compressedPayload = usfData.get(key);

        // The logged size is the raw file range, endPosition minus startPosition, not the payload
        // size.
        logger.info("Start of sending USF #"+usfSequenceNumber+" of BDU #"+bduSequenceNumber+" of file #"
                +fileId+". Hostname: "+ hostname +", size: "+ (endPosition-startPosition) +" bytes. " + usfHeaders.get(key));

        // Stream data to BDU server
        try {
            multiThreadedHttpHandler.sendUsf(fileStatusHandler, usfBean, uce, hostname, compressedPayload, bduUploadIdentifier, usfHeaders.get(key), "/by/uc/usf");
        } finally {
            compressedPayload = null;
            usfHeaders.remove(key);
            usfData.remove(key);
        }
    }


    /**
     * Make sure we can establish a connection prior to running the upload process
     *
     * @param hostname
     *          - Hostname to connect to
     *
     * @return true if connected, false otherwise
     */
    @Override
    public boolean connectToBDUHost(String hostname) {
        if(StringUtils.isEmpty(hostname)) {
            return false;
        }

        Integer hostFailsNum;

        // Ping the BDU host until it answers, it gets banned or the fail limit is reached
        do {
            boolean isBannedHost = uploadHostAvailabilityMonitor.isBanned(hostname);

            // Check if host still banned by Availability Monitor
            if (isBannedHost) {
                return false;
            }

            // Read before the attempt; this call also creates the map entry that the increment
            // below updates.
            hostFailsNum = getHostnameConnectFailsNumber(hostname);

            Exception ex = tryToConnect(hostname);
            if (ex == null) {
                return true;
            }

            // Check internet connectivity
            if (connectivityCheckBean.isInternetAlive()) {
                logger.warn("Failed to connect to hostname for data transfer. Attempt to reconnect #{}; hostname={}", hostFailsNum, hostname);
                // Sleep before the next attempt to avoid CPU spikes
                TimeUtil.sleep(5000);
                // The loop test uses the count read before this increment. From zero it makes 11
                // attempts: reads 0 to 10, stopping after the read of 10. A host already at 10
                // gets one attempt per call.
                incrementHostnameConnectFailsNumber(hostname);
            } else {
                // Connection problems are not counted as host failures; wait and retry
                logger.warn("Internet connectivity issues. Waiting for re-establishment of connection");
                TimeUtil.sleep(5000);
            }
        } while(hostFailsNum < 10);

        return false;
    }

    private Exception tryToConnect(String hostname) {
        try {
            HttpHelper.pingUc(hostname);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * @param uncompressed byte array with uncompressed data
     * @param compressionType LZO, LZ4 or NONE
     * @return compressed array if compression type is equal to LZO or LZ4; uncompressed otherwise
     */
    private byte[] getCompressedPayload(byte[] uncompressed, CompressionType compressionType) {
        switch(compressionType) {
            case NONE:
                return uncompressed;
            case LZO:
                return CompressionUtil.compressByLZO(uncompressed);
            case LZ4:
                return CompressionUtil.compressByLZ4(uncompressed);
        }
        return null;
    }


    private String getPayloadHashAsByteArray(UsfSegmentedHolder payload, HashType hashType) {
        switch (hashType) {
            case CRC32:
                return HashUtil.hashByCRC32(payload);
        }
        return null;
    }

    /**
     * @param fileIdentifier file #, passed so we can raise event
     * @param startPosition start position of the file chunk
     * @param endPosition end position of the file chunk
     * @param bigFile big file that contains current file chunk
     * @param compressionType compression type: LZO, LZ4 or NONE
     * @return holder with file chunk data
     * @throws IOException if there was an issue with file reading
     */
    private UsfSegmentedHolder readFileChunk(long fileIdentifier, long startPosition, long endPosition, File bigFile, CompressionType compressionType) throws IOException {
        long len = endPosition - startPosition;

        try {
            // The chunk length is cast to int, so a range must be under 2^31 bytes.
            return new ByteBufferUsfSegmentedHolder(bigFile, startPosition, (int) len).read();
        } catch (FileNotFoundException e) {
            // The removal event is published only for a file not yet marked deleted, so a known
            // deletion does not raise it twice; the exception is rethrown either way.
            if (fileStatusHandler.isDeleted(fileIdentifier)) {
                throw e;
            }
            reactor.publish(EventChannels.FILE_REMOVED_CHANNEL,
                    ImmutableMap.of("fileId", fileIdentifier, "fileName", bigFile.getName()));
            logger.error("File {} has dissapeared", bigFile);
            throw e;
        } catch (Exception e) {
            logger.error("Error reading " + bigFile + ", " + startPosition + "/" + len);
            throw e;
        }
    }

    /**
     * Set current status
     *
     * @param fileTransferStatus
     */
    @Override
    public void setFileTransferStatus(FileTransferStatus fileTransferStatus) {
        globalFilesTransferStatus = fileTransferStatus;
    }

    /**
     * Get current status
     *
     * @return
     */
    @Override
    public FileTransferStatus getFileTransferStatus() {
        return globalFilesTransferStatus;
    }

    /**
     * Check whether a stop was requested or transfers are stopped
     *
     * @return
     */
    @Override
    public boolean isStopRequested() {
        FileTransferStatus globalFilesTransferStatus = getFileTransferStatus();
        // Both a pending and a completed stop count as stopped.
        return globalFilesTransferStatus == FileTransferStatus.REQUESTED_STOP || globalFilesTransferStatus == FileTransferStatus.STOPPED;
    }

    /*
     * Get number of connection fails to a given hostname
     */
    private int getHostnameConnectFailsNumber(String hostname) {
        AtomicInteger hostFailsNum = hostConnectionFails.get(hostname);
        if (hostFailsNum == null) {
            hostFailsNum = new AtomicInteger(0);
            hostConnectionFails.put(hostname, hostFailsNum);
        }
        return hostFailsNum.get();
    }

    /*
     * Increase number of connection fails to a given hostname by 1
     */
    private void incrementHostnameConnectFailsNumber(String hostname) {
        AtomicInteger hostFailsNum = hostConnectionFails.get(hostname);
        if (hostFailsNum == null) {
            hostFailsNum = new AtomicInteger(0);
        }
        hostFailsNum.incrementAndGet();
    }
}

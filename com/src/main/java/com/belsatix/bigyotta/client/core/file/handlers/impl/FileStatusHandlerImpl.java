/*
 * Tracks per-file upload state in memory and turns status changes of files, BDU chunks and USF
 * chunks into events published on reactor channels, instead of writing them itself. Paused files
 * with their pause end times, and failed BDU ids per file, are loaded from the DAOs once in init;
 * after that, the set, remove and fail methods change those maps in place. Deleted file ids live
 * only in memory. Status values travel as the ordinal of FileUploadStatus, so reordering that enum
 * changes what gets published. failBDU both records the BDU in failedBDUs and publishes, so
 * isBduFailed and removeFailedBdus see it whatever subscribers do with the event.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import com.belsatix.bigyotta.client.core.dao.BduChunksDao;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.events.ReactorEventHandler;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileStatusHandlerImpl implements IFileStatusHandler {

    private Logger logger = LogManager.getLogger(FileStatusHandlerImpl.class);

    @Autowired
    private ReactorEventHandler reactor;

    @Autowired
    private UploadDao uploadDao;

    @Autowired
    private BduChunksDao bduChunksDao;


    /**
     * Maps file id to the pause end time taken from uf_end_dt; init replaces it with a concurrent
     * map. isPaused only checks whether the key is present, so the stored time is not read in this
     * class.
     */
    private volatile Map<Long, Timestamp> pausedFiles = Collections.emptyMap();

    /**
     * A list rather than a set, so repeated setDeletedFileStatus calls add duplicates, and
     * contains scans linearly; nothing here ever removes entries.
     */
    private final List<Long> deletedFiles = Collections.synchronizedList(new ArrayList<>());

    /**
     * Maps file id to the ids of its failed BDUs; the inner sets are synchronized so adds from
     * several threads do not corrupt them.
     */
    private volatile Map<Long, Set<Integer>> failedBDUs = Collections.emptyMap();


    @PostConstruct
    public void init() {
        // toConcurrentMap throws IllegalStateException on a duplicate file id and
        // NullPointerException on a null end time, since ConcurrentHashMap rejects nulls, so
        // either would fail bean initialisation.
        pausedFiles = uploadDao.findAll(0, FileUploadStatus.PAUSED)
            .stream()
            .collect(Collectors.toConcurrentMap(UploadEntity::getUf_id, UploadEntity::getUf_end_dt));

        // groupingByConcurrent yields a ConcurrentMap, which keeps computeIfAbsent in
        // markBduAsFailed atomic; rows (file 7, bdu 1), (7, 3), (9, 2) become {7=[1,3], 9=[2]}.
        failedBDUs = bduChunksDao.findAll(FileUploadStatus.FAILED)
            .stream()
            .collect(Collectors.groupingByConcurrent(
                    BduChunkEntity::getBc_uf_id,
                    Collectors.mapping(BduChunkEntity::getBc_id, Collectors.toCollection(() -> Collections.synchronizedSet(new HashSet<>())))    // Map<fileId, Set<bduId>>
            ));
    }


    @Override
    public void setPausedFileStatus(long fileId, Timestamp endOfPauseTime) {
        // Overwrites any earlier end time for the same file.
        pausedFiles.put(fileId, endOfPauseTime);
    }

    /**
     * Resume file
     *
     * @param fileId
     */
    @Override
    public void removePausedFileStatus(long fileId) {
        // Does nothing if the file was not paused.
        pausedFiles.remove(fileId);
    }

    @Override
    public void setDeletedFileStatus(long fileId) {
        // Each call appends again, even for an id already present.
        deletedFiles.add(fileId);
    }

    /**
     * Check is pause of file upload in progress
     *
     * @param fileId
     * @return
     */
    @Override
    public boolean isPaused(long fileId) {
        return pausedFiles.containsKey(fileId);
    }

    /**
     * Check is file deleted
     *
     * @param fileId
     * @return
     */
    @Override
    public boolean isDeleted(long fileId) {
        return deletedFiles.contains(fileId);
    }

    /**
     * Update USF status
     *
     * @param status
     * @param usfId
     * @param bduId
     * @param fileId
     */
    @Override
    public void updateUSFStatus(FileUploadStatus status, int usfId, int bduId, long fileId, String reason) {
        logger.info("USF is about to change status to {} : usfId={}; bduId={}; fileId={}. Reason: {}",
                status.name(), usfId, bduId, fileId, reason);
        // A fresh entity carries only the three ids and the status; every other field keeps its
        // default.
        UsfChunkEntity usfChunkEntity = new UsfChunkEntity();
        usfChunkEntity.setUc_id(usfId);
        usfChunkEntity.setUc_bc_id(bduId);
        usfChunkEntity.setUc_uf_id(fileId);
        usfChunkEntity.setUc_uf_status(status.ordinal());
        reactor.publish(EventChannels.USF_STATUS_UPDATE_CHANNEL, usfChunkEntity);
    }

    /**
     * Update BDU status
     *
     * @param bduChunkEntity
     * @param status
     */
    @Override
    public void updateBDUStatus(BduChunkEntity bduChunkEntity, FileUploadStatus status, String reason) {
        logger.info("BDU is about to change status to {} : bdu={}. Reason: {}", status.name(), bduChunkEntity, reason);
        // Mutates the caller's entity, so the caller sees the new status too.
        bduChunkEntity.setBc_uf_status(status.ordinal());
        reactor.publish(EventChannels.BDU_STATUS_UPDATE_CHANNEL, bduChunkEntity);
    }

    /**
     * Update file upload status
     *
     * @param status
     * @param fileId
     */
    @Override
    public void updateFileUploadStatus(FileUploadStatus status, long fileId, String reason) {
        logger.info("File upload is about to change status to {} : fileId: {}. Reason: {}", status.name(), fileId, reason);

        // don't allow status change from Cancelled to others
        UploadEntity uploadEntity = uploadDao.find(fileId);
        // Throws before anything is published, so a cancelled upload keeps its status;
        // failFileUpload goes through this same check.
        if(uploadEntity.getUf_status() == FileUploadStatus.CANCELED.ordinal()) {
            throw new RuntimeException("Unable to change Status from Cancelled to " + status.getDescription());
        }

        // The loaded entity is reused, so its other stored fields are published along with the new
        // status.
        uploadEntity.setUf_id(fileId);
        uploadEntity.setUf_status(status.ordinal());
        reactor.publish(EventChannels.FILE_STATUS_UPDATE_CHANNEL, uploadEntity);
    }

    /**
     * Mark USF as Successful
     *
     * @param uce
     */
    @Override
    public void succeedUSF(UsfChunkEntity uce, String reason) {
        logger.info("USF is about to succeed: usfId=" + uce.getUc_id() + "; bduId=" + uce.getUc_bc_id() + "; fileId: " + uce.getUc_uf_id() + ". Reason: " + reason);
        // Sets the status on the caller's object before publishing it.
        uce.setUc_uf_status(FileUploadStatus.SUCCESSFUL.ordinal());
        reactor.publish(EventChannels.USF_STATUS_UPDATE_CHANNEL, uce);
    }

    /**
     * Mark BDU as Successful
     *
     * @param bduChunkEntity
     */
    @Override
    public void succeedBDU(BduChunkEntity bduChunkEntity, String reason) {
        logger.info("BDU is about to succeed: " + bduChunkEntity + ". Reason: " + reason);
        // Delegates, so the change is logged twice: once here and once in updateBDUStatus.
        updateBDUStatus(bduChunkEntity, FileUploadStatus.SUCCESSFUL, reason);
    }

    /**
     * Mark entire file upload as Successful
     *
     * @param fileId
     */
    @Override
    public void succeedFileUpload(long fileId, String reason) {
        logger.info("File is about to succeed: fileId: " + fileId + ". Reason: " + reason);
        // Unlike updateFileUploadStatus, this skips the Cancelled check and publishes a new entity
        // holding only id and status.
        UploadEntity uploadEntity = new UploadEntity();
        uploadEntity.setUf_id(fileId);
        uploadEntity.setUf_status(FileUploadStatus.SUCCESSFUL.ordinal());
        reactor.publish(EventChannels.FILE_STATUS_UPDATE_CHANNEL, uploadEntity);

        // MACOS STOP SleepScreenBlocker
        String ssb = uploadDao.find(fileId).getUf_macos_ssb();
        // The stored value is looked up after the success event is published, and is only logged.
        logger.info("SSB: stop "+ssb);
    }

    /**
     * Mark BDU as failed
     *
     * @param bduChunkEntity
     */
    @Override
    public void failBDU(BduChunkEntity bduChunkEntity, String reason) {
        logger.info("BDU is about to fail: bduId={}; fileId={}. Reason: {}",
                bduChunkEntity.getBc_id(), bduChunkEntity.getBc_uf_id(), reason);
        // Recording first makes isBduFailed true before the event goes out.
        markBduAsFailed(bduChunkEntity);
        updateBDUStatus(bduChunkEntity, FileUploadStatus.FAILED, reason);
    }

    /**
     * Mark entire file upload as failed
     *
     * @param fileId
     */
    @Override
    public void failFileUpload(long fileId, String reason) {
        logger.info("File is about to fail: fileId={}. Reason: {}", fileId, reason);
        // Inherits the Cancelled check, so failing a cancelled upload throws RuntimeException.
        updateFileUploadStatus(FileUploadStatus.FAILED, fileId, reason);
    }

    /**
     * Mark USF as failed
     *
     * @param uce
     */
    @Override
    public void failUSF(UsfChunkEntity uce, String reason) {
        logger.info("USF is about to fail: usfId={}; bduId={}; fileId={}. Reason: {}",
                uce.getUc_id(), uce.getUc_bc_id(), uce.getUc_uf_id(), reason);

        // Mutates the caller's entity in place, as succeedUSF and skipUSF do.
        uce.setUc_uf_status(FileUploadStatus.FAILED.ordinal());
        reactor.publish(EventChannels.USF_STATUS_UPDATE_CHANNEL, uce);
    }

    private void markBduAsFailed(BduChunkEntity bdu) {
        long fileId = bdu.getBc_uf_id();
        int bduId = bdu.getBc_id();
        // computeIfAbsent on the concurrent map creates the set once per file even under
        // concurrent failures.
        failedBDUs.computeIfAbsent(fileId, k -> Collections.synchronizedSet(new HashSet<>()))
                .add(bduId);
    }


    @Override
    public boolean isBduFailed(BduChunkEntity bdu) {
        long fileId = bdu.getBc_uf_id();
        int bduId = bdu.getBc_id();
        // An unknown file falls back to an empty set, so the result is false rather than an
        // exception.
        return failedBDUs.getOrDefault(fileId, Collections.emptySet()).contains(bduId);
    }

    @Override
    public Set<Integer> removeFailedBdus(long fileId) {
        // Removes and returns the file's set, so a second call for the same file gets an immutable
        // empty set.
        return Optional.ofNullable(failedBDUs.remove(fileId))
                .orElse(Collections.emptySet());
    }

    /**
     * Mark USF as skipped
     *
     * @param uce
     */
    @Override
    public void skipUSF(UsfChunkEntity uce, String reason) {
        logger.info("USF is about to be skipped: usfId={}; bduId={}; fileId={}. Reason: {}",
                uce.getUc_id(), uce.getUc_bc_id(), uce.getUc_uf_id(), reason);

        // Same pattern as failUSF, with SKIPPED as the published status.
        uce.setUc_uf_status(FileUploadStatus.SKIPPED.ordinal());
        reactor.publish(EventChannels.USF_STATUS_UPDATE_CHANNEL, uce);
    }

}

/*
 * Tracks upload state per file id and for its BDU and USF chunks. Pause and delete flags are
 * queried by id. The general update methods take a status and a comment, while the succeed, fail
 * and skip methods are shortcuts that fix the outcome. removeFailedBdus clears failed BDUs for a
 * file and returns a set of integers.
 */
package com.belsatix.bigyotta.client.core.file.handlers;

import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.sql.Timestamp;
import java.util.Set;

/**
 *  Provides methods to control stats of all units
 */
public interface IFileStatusHandler {

    /**
     * Records the moment of pausing for a file; removePausedFileStatus undoes it.
     */
    void setPausedFileStatus(long fileId, Timestamp pauseTime);

    void removePausedFileStatus(long fileId);

    void setDeletedFileStatus(long fileId);

    boolean isPaused(long fileId);

    boolean isDeleted(long fileId);

    boolean isBduFailed(BduChunkEntity bdu);

    /**
     * A USF is addressed here by its own id plus the BDU id and file id, while the other USF
     * methods take the chunk entity.
     */
    void updateUSFStatus(FileUploadStatus status, int usfId, int bduId, long fileId, String comment);

    void updateBDUStatus(BduChunkEntity bdu, FileUploadStatus status, String comment);

    void updateFileUploadStatus(FileUploadStatus status, long fileId, String comment);

    void succeedUSF(UsfChunkEntity usf, String comment);

    void succeedBDU(BduChunkEntity bdu, String comment);

    void succeedFileUpload(long fileId, String comment);

    void failUSF(UsfChunkEntity usf, String comment);

    void failBDU(BduChunkEntity bdu, String comment);

    void failFileUpload(long fileId, String comment);

    Set<Integer> removeFailedBdus(long fileId);

    void skipUSF(UsfChunkEntity usf, String comment);

}

package com.belsatix.bigyotta.client.core.file.handlers;

import com.belsatix.bigyotta.client.core.model.UploadEntity;

import java.util.List;

/**
 * Handles the upload of the files that were applied via UI.
 */
public interface ILocalFileUploadHandler {
    List<UploadEntity> uploadFiles(List<UploadEntity> uploads);

    void startUploadHandle();

    void stopUploadHandle();

    /**
     * The per-file operations below identify an upload by its file id, not by entity.
     */
    void pauseFileUpload(long fileId);

    void resumeFileUpload(long fileId);

    void terminateFileUpload(long fileId);

    void reloadFileUpload(long fileId);

    boolean isPaused(long fileId);

}

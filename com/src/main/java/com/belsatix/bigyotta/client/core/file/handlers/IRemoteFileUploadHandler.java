package com.belsatix.bigyotta.client.core.file.handlers;

import com.belsatix.bigyotta.client.core.dal.response.RegisterRemoteUploadResponse;
import com.belsatix.bigyotta.client.core.model.UploadEntity;

import java.util.List;

/**
 * Handles the upload of the files that were applied via UI.
 */
public interface IRemoteFileUploadHandler {

    /**
     * ReactorEventListeners treats a null return as a failed registration and fails the file
     * upload.
     */
    RegisterRemoteUploadResponse handleLocalUpload(Long localFileId,
                                                   String url);

    /**
     * ReactorEventListeners calls this once per bean, guarded by uploadStarted.
     */
    void startUploadHandle();

    List<UploadEntity> uploadFiles(List<UploadEntity> uploads);

}

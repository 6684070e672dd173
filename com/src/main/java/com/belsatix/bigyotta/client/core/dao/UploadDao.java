/*
 * Persistence contract for upload records. Records are keyed by a long id, and list queries filter
 * by user and then optionally by upload status and file type.
 */
package com.belsatix.bigyotta.client.core.dao;

import com.belsatix.bigyotta.client.core.file.types.FileType;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.util.List;

public interface UploadDao {
    UploadEntity insert(UploadEntity uploadEntity);

    UploadEntity update(UploadEntity uploadEntity);

    /**
     * Updates only the progress of the record with this id, without passing a whole entity.
     */
    void updateProgress(long id, int progress);

    UploadEntity find(long uploadId);

    List<UploadEntity> findAll(int userId);

    List<UploadEntity> findAll(int userId, FileUploadStatus status);

    List<UploadEntity> findAllByMD5Null(int userId, FileUploadStatus status);

    /**
     * Narrows the user-and-status query further by file type.
     */
    List<UploadEntity> findAll(int userId, FileUploadStatus status, FileType fileType);

    void delete(long uploadId);
}

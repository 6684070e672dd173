/*
 * Persistence contract for the smaller chunk records. Each one is addressed by three keys: usfId,
 * the bduId it belongs to, and fileId. Lookups go by the full key, by bdu within a file, by file,
 * or by status.
 */
package com.belsatix.bigyotta.client.core.dao;

import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.util.List;

/**
 * Data Access Object for UsfChunks.
 */
public interface UsfChunksDao {
    UsfChunkEntity insert(UsfChunkEntity usfChunkEntity);

    /**
     * Separate from insert, taking and returning an entity, as updateStatus does.
     */
    UsfChunkEntity merge(UsfChunkEntity usfChunkEntity);

    UsfChunkEntity updateStatus(UsfChunkEntity usfChunkEntity);

    void updateProgress(int usfId, int bduId, long fileId, int progress);

    UsfChunkEntity find(int usfId, int bduId, long fileId);

    /**
     * Overload that takes an entity instead of the three separate ids.
     */
    UsfChunkEntity find(UsfChunkEntity usfChunkEntity);

    List<UsfChunkEntity> findByBduIdAndFileId(int bduId, long fileId);

    List<UsfChunkEntity> findByFileId(long fileId);

    List<UsfChunkEntity> findAll();

    List<UsfChunkEntity> findAll(FileUploadStatus status);

    /**
     * Removes by bdu within a file, while the overload below removes by file id alone.
     */
    void delete(int bduId, long fileId);

    void delete(long fileId);
}

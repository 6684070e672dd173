/*
 * Persistence contract for per-file chunk records. Each chunk is addressed by the pair bduId and
 * fileId, and can be found singly, by a set of ids within one file, by file, by status, or all at
 * once.
 */
package com.belsatix.bigyotta.client.core.dao;

import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.util.List;
import java.util.Set;

/**
 * Data Access Object for BduChunks
 */
public interface BduChunksDao {
    BduChunkEntity insert(BduChunkEntity entity);

    BduChunkEntity update(BduChunkEntity entity);

    void updateStatus(BduChunkEntity entity);

    /**
     * Writes only the progress value for the chunk matching both ids.
     */
    void updateProgress(int bduId, long fileId, int progress);

    BduChunkEntity find(int bduId, long fileId);

    /**
     * Returns the chunks whose ids are in the given set and that also belong to the given file.
     */
    List<BduChunkEntity> findAllByIdsAndFileId(Set<Integer> bdusIds, long fileId);

    List<BduChunkEntity> findByFileId(long fileId);
    List<BduChunkEntity> findAll();

    List<BduChunkEntity> findAll(FileUploadStatus status);

    /**
     * Takes only a fileId, so removal works by file rather than by single chunk.
     */
    void delete(long fileId);
}

/*
 * A second contract over BduChunkEntity, with insert, update and find by the same bduId and fileId
 * pair that BduChunksDao uses.
 */
package com.belsatix.bigyotta.client.core.dao;

import com.belsatix.bigyotta.client.core.model.BduChunkEntity;

public interface UploadHostnameDao {
    BduChunkEntity insert(BduChunkEntity entity);

    BduChunkEntity update(BduChunkEntity entity);

    BduChunkEntity find(int bduId, long fileId);
}

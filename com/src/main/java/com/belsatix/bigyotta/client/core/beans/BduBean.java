/*
 * Declares the BDU chunk workflow: reading queued chunks, getting a destination hostname,
 * splitting a chunk into USF chunks, tracking transfer progress, reacting to upload success or
 * failure and resetting chunks for reupload.
 */
package com.belsatix.bigyotta.client.core.beans;

import com.belsatix.bigyotta.client.core.model.BduChunkEntity;

import java.util.List;
import java.util.Set;

/**
 * Contains workflow of BDUs processing
 *
 */
public interface BduBean {

	public abstract void initiateReupload(Set<BduChunkEntity> bdus);

	public abstract void updateBduTransferProgress(long fileId, int bduId, long bytesTransferred);

	public abstract boolean isAllBduProcessed(long fileId);

	public abstract boolean isBduReadyForProvision(BduChunkEntity bce);

	public abstract boolean isBduReadyToTransfer(BduChunkEntity bdu);

	public abstract void provisionBdu(BduChunkEntity bce) throws Exception;

	public abstract void acquireHostname(BduChunkEntity bdu);

	public abstract void handleFailedUpload(BduChunkEntity bduChunkEntity);

	public abstract void handleSuccessUpload(BduChunkEntity bduChunkEntity);

	public abstract List<BduChunkEntity> getPendingBduChunks();

	public abstract Set<BduChunkEntity> getBduChunksByFileIdAndBduTokenIn(long fileId, List<String> bduTokensToReupload);

	/**
	 * Takes the byte count as an int, unlike updateBduTransferProgress, which takes a long.
	 */
	public abstract void updateProgress(long fileId, int bduId, int bytes);
}

/*
 * Contract for a single USF chunk's lifecycle: queueing, handling a successful or failed upload,
 * and updating byte progress, including reverting a chunk's progress.
 */
package com.belsatix.bigyotta.client.core.beans;

import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;

public interface UsfBean {

    void markUsfStarted(UsfChunkEntity existingUce);

    void handleSuccessUpload(UsfChunkEntity existingUce);

    void handleFailedUpload(UsfChunkEntity existingUce);

    void updateUsfTransferProgress(long fileId, int bduId, int usfId, long bytesTransferred);

	void updateProgress(long fileId, int bduId, int usfId, int bytes);

	void revertProgress(UsfChunkEntity usfChunkEntity);
}

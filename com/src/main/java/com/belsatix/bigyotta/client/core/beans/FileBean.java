/*
 * Contract for file-level upload control. It covers provisioning, pausing, resuming, terminating
 * and restarting by file id, and aggregate byte progress fed per USF. It also covers queries and
 * bulk actions over active uploads, optionally including remote ones.
 */
package com.belsatix.bigyotta.client.core.beans;

import com.belsatix.bigyotta.client.core.model.UploadEntity;

import java.util.List;

public interface FileBean {

    void provisionFile(UploadEntity upload);

    boolean isAllBdusSucceed(long fileId);

	/**
	 * Receives the same signed per-USF byte delta that DefaultUsfBean applies to USF and BDU rows,
	 * so a negative value lowers the total.
	 */
	void updateTransferProgress(long fileId, long bytesInCurrentUSF);

    void pauseFileUpload(long fileId);

    void resumeFileUpload(long fileId);

    void terminateFileUpload(long fileId);

    Double getTransferProgress(long usf_uf_id);

	UploadEntity restartUpload(long fileId);

	boolean isAnyUploadsActive(boolean includeRemote);

	void terminateActiveUploads();

    void pauseActiveUploads();

	List<UploadEntity> resetActiveUploads();

	void sendInvalidateMessage(long fileId);

	List<UploadEntity>  getActiveUploads(boolean includeRemote);

	List<UploadEntity>  getOngoingUploads();
}

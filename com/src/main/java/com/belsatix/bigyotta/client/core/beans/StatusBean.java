/*
 * Contract for shared upload lock and host failure state. It covers locks keyed by whole upload or
 * by USF chunk, a check for running chunk uploads, per-hostname failure counters and a reset of
 * all locks.
 */
package com.belsatix.bigyotta.client.core.beans;

import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;

public interface StatusBean {

	void lockHost(UploadEntity uc);

	void unlockHost(UploadEntity uc);

	boolean isHostLocked(UploadEntity ue);

    void lockHost(UsfChunkEntity uce);

    void unlockHost(UsfChunkEntity uce);

    boolean isHostLocked(UsfChunkEntity uce);

    boolean isUploadsRunning();

    int getHostnameFailsNumber(String hostname);

    void incrementHostnameFailsNumber(String hostname);

    void cleanHostnameFailsNumber(String hostname);

    void clearLocks();

	
}

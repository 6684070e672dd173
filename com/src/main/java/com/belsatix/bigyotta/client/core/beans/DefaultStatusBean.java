/*
 * Keeps in-memory upload state that callers share: per-file sets of USF blocking hashes,
 * per-hostname failure counters and a set of locked upload file ids. Lock and unlock calls pair up
 * per chunk or per upload. clearLocks drops both lock collections together, while failure counters
 * survive it and are only removed one host at a time.
 */
package com.belsatix.bigyotta.client.core.beans;

import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.utils.UsfBduBlockingKeysUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class DefaultStatusBean implements StatusBean {

	/**
	 * Maps a file id to the blocking hashes of its USFs being sent. unlockHost removes a file's
	 * entry once its set empties, so a present key means at least one USF of that file is still
	 * locked.
	 */
	private Map<Long, Set<Integer>> busyUSFs = new ConcurrentHashMap<Long, Set<Integer>>();
	private Map<String, AtomicInteger> hostFails = new ConcurrentHashMap<String, AtomicInteger>();
	private Set<Long> lockedFiles = Collections.synchronizedSet(new HashSet<Long>());


	@Override
	public int getHostnameFailsNumber(String hostname) {
		if (hostname == null)
			return 0;
		// Reading also stores a zero counter for a hostname not seen before.
		return hostFails.computeIfAbsent(hostname, h -> new AtomicInteger(0)).get();
	}


	@Override
	public void incrementHostnameFailsNumber(String hostname) {
		if (hostname == null)
			return;
		hostFails.computeIfAbsent(hostname, h -> new AtomicInteger(0)).incrementAndGet();
	}


	@Override
	public void cleanHostnameFailsNumber(String hostname) {
		if (hostname == null)
			return;

		hostFails.remove(hostname);
	}


	@Override
	public void clearLocks(){
		synchronized (busyUSFs) {
			busyUSFs.clear();
		}
		synchronized (lockedFiles) {
			lockedFiles.clear();
		}
	}


	@Override
	public boolean isUploadsRunning(){
		synchronized (busyUSFs) {
			return busyUSFs.size() > 0;
		}
	}


	@Override
	public boolean isHostLocked(UsfChunkEntity uce) {
		synchronized (busyUSFs) {
			return busyUSFs.get(uce.getUc_uf_id()) != null;
		}
	}


	@Override
	public void lockHost(UsfChunkEntity uce) {
		synchronized (busyUSFs) {
			busyUSFs.computeIfAbsent(uce.getUc_uf_id(), k -> Collections.synchronizedSet(new HashSet<>())).add(UsfBduBlockingKeysUtil.getUsfBlockinHash(uce));
		}
	}


	@Override
	public void unlockHost(UsfChunkEntity uce) {
		synchronized (busyUSFs) {
			busyUSFs.computeIfPresent(uce.getUc_uf_id(), (fileId, hashes) -> {
				hashes.remove(UsfBduBlockingKeysUtil.getUsfBlockinHash(uce));
				return hashes.isEmpty() ? null : hashes;
			});
		}
	}


	@Override
	public void lockHost(UploadEntity uc) {
		synchronized (lockedFiles) {
			lockedFiles.add(uc.getUf_id());
		}
	}

	@Override
	public void unlockHost(UploadEntity uc) {
		synchronized (lockedFiles) {
			lockedFiles.remove(uc.getUf_id());
		}
	}

	/**
	 * Returns false for a file already in the set, otherwise true once three or more files are
	 * locked. For example, with {1, 2, 3} locked, file 4 gets true and file 2 gets false; with
	 * only {1} locked, file 4 gets false.
	 */
	@Override
	public boolean isHostLocked(UploadEntity ue) {
		if (lockedFiles.contains(ue.getUf_id())) return false;
		return lockedFiles.size() >= 3;
	}

}

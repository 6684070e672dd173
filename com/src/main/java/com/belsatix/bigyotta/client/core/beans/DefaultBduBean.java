/*
 * Drives each BDU chunk of an upload from queued through provisioning to success, failure or
 * reupload, keeping chunk rows in BduChunksDao and USF rows in UsfChunksDao. A queued chunk first
 * gets a destination hostname from the cloud controller, using the owning user's token. Only then
 * does provisionBdu cut the chunk's byte range into USF chunks and mark it PROVISIONED. Progress
 * updates are written to the chunk and passed on to FileBean. Reupload reverts USF progress
 * through UsfBean and sends the chunk back to IN_QUEUE with no hostname, so the hostname step must
 * run again.
 */
package com.belsatix.bigyotta.client.core.beans;

import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.response.BduNodeHostnameResponse;
import com.belsatix.bigyotta.client.core.dao.BduChunksDao;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.dao.UserDao;
import com.belsatix.bigyotta.client.core.dao.UsfChunksDao;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component
public class DefaultBduBean implements BduBean {
	private static final Logger logger = LogManager.getLogger(DefaultBduBean.class);

	@Autowired
	private BduChunksDao bduChunksDao;
	@Autowired
	private UsfChunksDao usfChunksDao;
	@Autowired
	private UploadDao uploadDao;
	@Autowired
	private ICloudControllerDAL cloudControllerDal;

	@Autowired
	private StatusBean statusBean;
	@Autowired
	private UsfBean usfBean;
	@Autowired
	private FileBean fileBean;

	@Autowired
	private IFileStatusHandler fileStatusHandler;
	@Autowired
	private UserDao userDao;

	@Override
	public List<BduChunkEntity> getPendingBduChunks() {
		try {
			// Any DAO failure is logged and becomes an empty list, so callers cannot tell an error
			// from having no queued chunks.
			return bduChunksDao.findAll(FileUploadStatus.IN_QUEUE);
		} catch (Exception e) {
			logger.error("Error retrieving IN_QUEUE BDU chunks: {}", e.getMessage(), e);
			return Collections.emptyList();
		}
	}

	@Override
	public void acquireHostname(BduChunkEntity bce) {
		try {
			String userAuthToken = userDao.findByFileId(bce.getBc_uf_id()).getUr_token();
			BduNodeHostnameResponse bduNodeHostnameResponse = cloudControllerDal.requestNodeHostname(bce.getBc_token(), userAuthToken);
			// A node status of 0 leaves the chunk without a hostname and unsaved, so
			// isBduReadyForProvision stays false. Exceptions here are only logged.
			if (bduNodeHostnameResponse.getNodeStatus() == 0) {
				return;
			}
			bce.setBc_uf_hostname(bduNodeHostnameResponse.getHostname());
			bduChunksDao.update(bce);
		} catch (Exception e) {
			logger.error("Error acquiring hostname for BDU {}", bce, e);
		}
	}

	@Override
	public boolean isBduReadyForProvision(BduChunkEntity bce) {
		// Readiness depends only on the hostname; null and empty both count as not ready.
		return !StringUtils.isEmpty(bce.getBc_uf_hostname());
	}

	@Override
	public boolean isBduReadyToTransfer(BduChunkEntity bdu) {
		// A chunk that is IN_PROGRESS stays eligible, so a partly sent chunk can be transferred
		// again.
		return bdu.getBc_uf_status() == FileUploadStatus.PROVISIONED.ordinal()
				|| bdu.getBc_uf_status() == FileUploadStatus.IN_PROGRESS.ordinal();
	}

	@Override
	@Transactional
	public void provisionBdu(BduChunkEntity bce) throws Exception {
		UploadEntity ue = null;
		// Without a hostname the method returns quietly and creates no USF chunks.
		if (!isBduReadyForProvision(bce)) {
			logger.info("Can't start BDU provisioning due to absence of destination URL set");
			return;
		}
		ue = uploadDao.find(bce.getBc_uf_id());
		if (ue == null) {
			throw new Exception("Unable to find upload entity for BDU chunk " + bce);
		}
		// The chunk's range comes from its index. With a BDU size of 100, bc_id 2 and a chunk size
		// of 100, the range runs from 200 up to but not including 300.
		long currentPosition = bce.getBc_id() * ue.getUf_bdu_size();
		long endPosition = currentPosition + bce.getBc_uf_size();
		int usfId = 0;
		logger.info("Starting BDU calculations: " + currentPosition + ", " + endPosition + "/" + ue.getUf_usf_size());
		// split the BDU into USF chunks
		while (currentPosition < endPosition) {
			// Every USF chunk takes the full USF size except the last, which takes what is left.
			// With a USF size of 30 over 200..300, the lengths are 30, 30, 30 and 10, the ids are
			// 0 to 3, and the first chunk ends at 229 because the end is inclusive.
			long len = (currentPosition + ue.getUf_usf_size() <= endPosition ? ue.getUf_usf_size()
					: endPosition - currentPosition);
			UsfChunkEntity newUsfChunk = new UsfChunkEntity();
			newUsfChunk.setUc_id(usfId);
			newUsfChunk.setUc_bc_id(bce.getBc_id());
			newUsfChunk.setUc_uf_id(bce.getBc_uf_id());
			newUsfChunk.setUc_uf_status(FileUploadStatus.IN_QUEUE.ordinal());
			newUsfChunk.setUc_uf_size((int) len);
			newUsfChunk.setUc_start(currentPosition);
			newUsfChunk.setUc_end((currentPosition + len - 1));
			try {
				usfChunksDao.merge(newUsfChunk);
				// The BDU is marked PROVISIONED and saved after each USF merge. A zero-size BDU
				// creates no USF chunks and keeps its status.
				bce.setBc_uf_status(FileUploadStatus.PROVISIONED.ordinal());
				bduChunksDao.update(bce);
				currentPosition += len;
				usfId++;
			} catch (Exception e) {
				logger.error("Failed to create/update usf entity", e);
				// The exception is rethrown and ends the split; USF chunks merged before it are
				// not removed here.
				throw e;
			}
		}
	}

	@Override
	public boolean isAllBduProcessed(long fileId) {
		List<BduChunkEntity> bduChunks = bduChunksDao.findByFileId(fileId);
		int notFinishedCount = 0;
		for (BduChunkEntity e : bduChunks) {
			// IN_QUEUE, PROVISIONED, IN_PROGRESS and PAUSED count as unfinished, and every other
			// status counts as processed. A file with no chunks gives true.
			if (e.getBc_uf_status() == FileUploadStatus.IN_QUEUE.ordinal()
					|| e.getBc_uf_status() == FileUploadStatus.PROVISIONED.ordinal()
					|| e.getBc_uf_status() == FileUploadStatus.IN_PROGRESS.ordinal()
					|| e.getBc_uf_status() == FileUploadStatus.PAUSED.ordinal()) {
				notFinishedCount++;
			}
		}
		logger.debug("isAllBduProcessed: notFinishedCount=" + notFinishedCount + ", " + bduChunks);
		return notFinishedCount == 0;
	}

	@Override
	public void handleFailedUpload(BduChunkEntity bduChunkEntity) {
		String bduHostname = bduChunkEntity.getBc_uf_hostname();
		// The hostname's failure count is cleared on failure, just as in handleSuccessUpload.
		statusBean.cleanHostnameFailsNumber(bduHostname);
		int bduId = bduChunkEntity.getBc_id();
		String bduToken = bduChunkEntity.getBc_token();
		long fileId = bduChunkEntity.getBc_uf_id();
		// The cloud controller is told first, then each USF chunk of this BDU is skipped through
		// the status handler.
		cloudControllerDal.notifyCCOfFailedBDU(bduToken, userDao.findByFileId(fileId).getUr_token());
		logger.info("Notified CC of failed BDU #{}", bduChunkEntity);
		for (UsfChunkEntity usf : usfChunksDao.findByBduIdAndFileId(bduId, fileId)) {
			fileStatusHandler.skipUSF(usf, "BDU is going to fail");
		}
		logger.info("BDU #{} of file #{} is failed to be sent to {} with token={}", bduId, fileId, bduHostname,
				bduToken);
	}

	@Override
	public void handleSuccessUpload(BduChunkEntity bduChunkEntity) {
		String bduUploadHostname = bduChunkEntity.getBc_uf_hostname();
		statusBean.cleanHostnameFailsNumber(bduUploadHostname);
		logger.info("BDU #{} of file #{} successfully sent to {} with token={}", bduChunkEntity.getBc_id(),
				bduChunkEntity.getBc_uf_id(), bduUploadHostname, bduChunkEntity.getBc_token());
	}

	@Override
	public void updateBduTransferProgress(long fileId, int bduId, long bytesTransferred) {
		try {
			// The byte count is narrowed to int for the DAO. Errors are logged and not rethrown.
			bduChunksDao.updateProgress(bduId, fileId, (int) bytesTransferred);
		} catch (Exception e) {
			logger.error("Error updating status for BDU #" + bduId + " of file #" + fileId, e);
		}
	}

	/**
	 * Reverts each USF chunk that matches this BDU's id and file id.
	 */
	private void revertProgress(BduChunkEntity buBduChunkEntity) {
		// --- set progress of usf to initial state
		usfChunksDao.findByBduIdAndFileId(buBduChunkEntity.getBc_id(), buBduChunkEntity.getBc_uf_id()).stream()
				.forEach(usf -> usfBean.revertProgress(usf));

	}

	@Override
	public void initiateReupload(Set<BduChunkEntity> bdus) {
		for (BduChunkEntity e : bdus) {
			initiateReupload(e);
		}
	}

	/**
	 * Progress is reverted before the status returns to IN_QUEUE. The hostname is cleared, so the
	 * chunk needs a new one before it can be provisioned again.
	 */
	private void initiateReupload(BduChunkEntity buBduChunkEntity) {
		logger.log(AppConstants.STATE_LEVEL, "BDU #" + buBduChunkEntity.getBc_id() + " of file #"
				+ buBduChunkEntity.getBc_uf_id() + " is about to reupload.");
		revertProgress(buBduChunkEntity);
		buBduChunkEntity.setBc_uf_status(FileUploadStatus.IN_QUEUE.ordinal());
		buBduChunkEntity.setBc_uf_hostname(null);
		bduChunksDao.update(buBduChunkEntity);
	}

	@Override
	public Set<BduChunkEntity> getBduChunksByFileIdAndBduTokenIn(long fileId, List<String> bduTokensToReupload) {
		// Results go into a TreeSet ordered by bc_id, so two chunks with the same bc_id count as
		// one. With tokens for BDUs 3 and 1, the set iterates 1 and then 3.
		return bduChunksDao.findByFileId(fileId).stream().filter(bdu -> bduTokensToReupload.contains(bdu.getBc_token()))
				.collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(BduChunkEntity::getBc_id))));
	}

	@Override
	public void updateProgress(long fileId, int bduId, int bytes) {
		// The same byte count goes to the chunk's progress and then to the file's, where a
		// progress event is also published.
		updateBduTransferProgress(fileId, bduId, bytes);
		fileBean.updateTransferProgress(fileId, bytes);
	}

}

/*
 * Manages an upload as a whole: splitting a REGISTERED file into BDU chunks, tracking byte
 * progress, and pausing, resuming, restarting or terminating uploads. Status changes go through
 * IFileStatusHandler, and chunk rows live in BduChunksDao and UsfChunksDao. The cloud controller
 * supplies BDU tokens and is told of cancellations. Active uploads are those in six unfinished
 * statuses, with remote uploads optionally left out. The bulk pause, reset and terminate
 * operations work over the local active list.
 */
package com.belsatix.bigyotta.client.core.beans;

import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.response.BduUploadResponse;
import com.belsatix.bigyotta.client.core.dao.BduChunksDao;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.dao.UserDao;
import com.belsatix.bigyotta.client.core.dao.UsfChunksDao;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.events.ReactorEventHandler;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.file.types.FileType;
import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.ProgressUpdateEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Represents workflow of files and its status transitions.
 *
 */
@Component
public class DefaultFileBean implements FileBean {
	private Logger logger = LogManager.getLogger(getClass());

	@Autowired
	private ApplicationSpecificParamsHandler appSpecificParamsHandler;
	@Autowired
	private ICloudControllerDAL cloudControllerDal;
	@Autowired
	private IFileStatusHandler fileStatusHandler;
	@Autowired
	private BduChunksDao bduChunksDao;
	@Autowired
	private ReactorEventHandler reactor;
	@Autowired
	private UsfBean usfBean;
	@Autowired
	private UploadDao uploadDao;
	@Autowired
	private StatusBean statusBean;
	@Autowired
	private UsfChunksDao usfChunksDao;
	@Autowired
	private UserDao userDao;

	@Override
	@Transactional
	public void provisionFile(UploadEntity uploadEntity) {
		long uploadId = uploadEntity.getUf_id();
		String uploadName = uploadEntity.getUf_name();
		// Only a REGISTERED upload is split; any other status is logged and left unchanged.
		if (uploadEntity.getUf_status() != FileUploadStatus.REGISTERED.ordinal()) {
			logger.info("Upload #{} {} can't be provisioned from status: {}", uploadId, uploadName,
					uploadEntity.getUf_status());
			return;
		}
		// uf_name is used as the path. File.length gives 0 for a missing file, which yields no
		// chunks but still marks the upload PROVISIONED.
		File bigFile = new File(uploadName);
		long totalFileSize = bigFile.length();
		long uf_bdu_size = uploadEntity.getUf_bdu_size();
		// One request, made with the owning user's token, returns the BDU tokens for the whole
		// file. A null response fails the upload.
		BduUploadResponse bduUploadResponse = cloudControllerDal.requestBDUUploadInfo(uploadName,
				uploadEntity.getUf_upload_token(), userDao.findByUserId(uploadEntity.getUf_uid()).getUr_token(), null,
				null);
		if (bduUploadResponse == null) {
			fileStatusHandler.failFileUpload(uploadId, "incorrect response on BDU upload request");
			logger.error(
					"Failed adding file #{} with name {} for handle. Some of response params was null. Response from server: {}",
					uploadId, uploadName, bduUploadResponse);
			return;
		}
		// block for provisioning to database
		long currentPosition = 0l;
		int bduId = 0;
		while (currentPosition < totalFileSize) {
			// Chunks are uf_bdu_size bytes except the last. A 250-byte file with a BDU size of 100
			// gives ranges 0-99, 100-199 and 200-249, with ids 0 to 2.
			long len = (currentPosition + uf_bdu_size <= totalFileSize ? uf_bdu_size
					: totalFileSize - currentPosition);
			BduChunkEntity bduChunkEntity = new BduChunkEntity();
			bduChunkEntity.setBc_id(bduId);
			// Tokens are read by chunk index, so the list needs at least one token per chunk.
			bduChunkEntity.setBc_token(bduUploadResponse.getBduTokens().get(bduId));
			bduChunkEntity.setBc_uf_id(uploadId);
			bduChunkEntity.setBc_uf_size((int) len);
			bduChunkEntity.setBc_uf_status(FileUploadStatus.IN_QUEUE.ordinal());
			bduChunkEntity.setBc_start(currentPosition);
			bduChunkEntity.setBc_end(currentPosition + len - 1);
			// A deletion stops provisioning at once. Chunks already inserted stay, and the status
			// is not set to PROVISIONED.
			if (fileStatusHandler.isDeleted(uploadId)) {
				return;
			}
			bduChunksDao.insert(bduChunkEntity);
			currentPosition += len;
			bduId++;
		}
		fileStatusHandler.updateFileUploadStatus(FileUploadStatus.PROVISIONED, uploadId, "file provision is done");
		logger.log(AppConstants.STATE_LEVEL, "File #{} with name {} and size {} bytes is added for handle", uploadId,
				uploadName, uploadEntity.getUf_size());
	}

	@Override
	public boolean isAllBdusSucceed(long fileId) {
		List<BduChunkEntity> bdusPerFile = bduChunksDao.findByFileId(fileId);
		for (BduChunkEntity bce : bdusPerFile) {
			// A file with no chunks gives true.
			if (bce.getBc_uf_status() != FileUploadStatus.SUCCESSFUL.ordinal()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void updateTransferProgress(long fileId, long bytesTransferred) {
		// The stored value is narrowed to int, while the published event carries the full long.
		uploadDao.updateProgress(fileId, (int) bytesTransferred);
		ProgressUpdateEntity progressUpdateEntity = new ProgressUpdateEntity(fileId, bytesTransferred);
		reactor.publish(EventChannels.FILE_TRANSFER_UPDATE_CHANNEL, progressUpdateEntity);
	}

	@Override
	public Double getTransferProgress(long fileId) {
		Double progress = null;
		UploadEntity uploadEntity = uploadDao.find(fileId);
		if (uploadEntity != null) {
			// 50 of 200 bytes gives 25.0. Null means no upload was found, and a size of 0 gives
			// NaN or Infinity rather than an exception.
			progress = (double) uploadEntity.getUf_bytes_transfered() / uploadEntity.getUf_size() * 100;
		}
		return progress;
	}

	@Override
	public UploadEntity restartUpload(long fileId) {
		try {
			UploadEntity ue = uploadDao.find(fileId);
			// The upload is reset to IN_QUEUE with zero bytes, and its BDU and USF rows are
			// deleted. Any exception is logged and null is returned.
			ue.setUf_status(FileUploadStatus.IN_QUEUE.ordinal());
			ue.setUf_bytes_transfered(0);
			uploadDao.update(ue);
			fileStatusHandler.updateFileUploadStatus(FileUploadStatus.IN_QUEUE, fileId, "restarting upload");
			bduChunksDao.delete(fileId);
			usfChunksDao.delete(fileId);
			return ue;
		} catch (Exception e) {
			logger.error("Error restarting upload for a file " + fileId, e);
		}
		return null;
	}

	/**
	 * <strong>Pauses file processing</strong>
	 *
	 * @param fileId
	 */
	@Override
	public void pauseFileUpload(long fileId) {
		try {
			fileStatusHandler.updateFileUploadStatus(FileUploadStatus.PAUSED, fileId, "pausing upload");
			// The pause time is recorded alongside the PAUSED status.
			fileStatusHandler.setPausedFileStatus(fileId, new Timestamp(System.currentTimeMillis()));
		} catch (Exception e) {
			logger.error("Error setting file status to PAUSED " + fileId, e);
		}
	}

	/**
	 * <strong>Resumes file processing</strong>
	 *
	 * @param fileId
	 */
	@Override
	public void resumeFileUpload(long fileId) {
		try {
			// Resuming sets PROVISIONED rather than the status held before the pause, and clears
			// the recorded pause time.
			fileStatusHandler.updateFileUploadStatus(FileUploadStatus.PROVISIONED, fileId,
					"resuming processing after pause");
			fileStatusHandler.removePausedFileStatus(fileId);
		} catch (Exception e) {
			logger.error("DB Error: Error updating status of file.", e);
		}
	}

	@Override
	public void pauseActiveUploads() {
		getActiveUploads(false).stream().forEach(element -> pauseFileUpload(element.getUf_id()));
	}

	@Override
	public List<UploadEntity> resetActiveUploads() {
		// Every USF chunk left IN_PROGRESS has its progress reverted and is requeued, whatever
		// upload it belongs to.
		usfChunksDao.findAll(FileUploadStatus.IN_PROGRESS).stream().forEach(usf -> {
			logger.info("resetActiveUploads: USF restarted {}", usf);
			usfBean.revertProgress(usf);
			usf.setUc_uf_status(FileUploadStatus.IN_QUEUE.ordinal());
			usfChunksDao.updateStatus(usf);
		});
		List<UploadEntity> activeUploads = getActiveUploads(false);
		// Only the IN_PROGRESS uploads drop back to PROVISIONED. The returned list holds every
		// local active upload, read before these updates.
		activeUploads.stream()
				.filter(u -> u.getUf_status() == FileUploadStatus.IN_PROGRESS.ordinal())
				.forEach(u -> fileStatusHandler.updateFileUploadStatus(FileUploadStatus.PROVISIONED, u.getUf_id(),
						"resetting active uploads"));
		return activeUploads;
	}

	@Override
	public void terminateFileUpload(long fileId) {
		// Deletion is marked first, ahead of the pause and any DB reads.
		fileStatusHandler.setDeletedFileStatus(fileId);
		pauseFileUpload(fileId);
		List<UsfChunkEntity> usfs = new ArrayList<>();
		UploadEntity ue = null;
		try {
			ue = uploadDao.find(fileId);
			usfs = usfChunksDao.findByFileId(fileId);
		} catch (Exception e) {
			logger.error("Some error happened during making cache/DB operations.", e);
			// If the lookups fail, the method stops here: no hosts are unlocked, the status never
			// becomes CANCELED and the controller is not notified.
			return;
		}
		logger.info("Unlocking hosts for deleted files. Wrong lock keys is normal flow.");
		// Hosts are unlocked from USF rows that were read before the deletes below.
		for (UsfChunkEntity usfChunkEntity : usfs) {
			statusBean.unlockHost(usfChunkEntity);
		}
		statusBean.unlockHost(ue);
		try {
			fileStatusHandler.updateFileUploadStatus(FileUploadStatus.CANCELED, fileId, "user deleted file from list.");
			bduChunksDao.delete(fileId);
			usfChunksDao.delete(fileId);
		} catch (Exception e) {
			logger.error("DB Error: Error updating status of file.", e);
		}
		// The pause record is removed and the controller is notified even if the status update or
		// the deletes failed.
		fileStatusHandler.removePausedFileStatus(fileId);
		sendInvalidateMessage(fileId);
	}

	@Override
	public void sendInvalidateMessage(long fileId) {
		// Failures are only logged, so the caller never sees them.
		try {
			UploadEntity uploadEntity = uploadDao.find(fileId);
			String uploadToken = uploadEntity.getUf_upload_token();
			cloudControllerDal.notifyCCOfCancelledFileUpload(uploadToken, fileId, userDao.findByUserId(uploadEntity.getUf_uid()).getUr_token());
		} catch (Exception e1) {
			logger.error("Failed to process finding of file " + fileId
					+ ". Invalidate message of upload cancel not sent.", e1);
		}
	}

	@Override
	public boolean isAnyUploadsActive(boolean includeRemote) {
		return getActiveUploads(includeRemote).size() > 0;
	}

	@Override
	public void terminateActiveUploads() {
		// Ids are collected into a list first, and each upload is then terminated in turn.
		List<Long> fileIdsForTermination = getActiveUploads(false).stream().map(f -> f.getUf_id())
				.collect(Collectors.toList());
		fileIdsForTermination.forEach(element -> terminateFileUpload(element));
	}

	/*
	 * Following statuses are considered as active uploads: <br/> <br/>
	 * IN_PROGRESS <br/> IN_QUEUE <br/> REGISTERED <br/> PROVISIONED <br/>
	 * SOME_ISSUES <br/> PAUSED <br/>
	 */
	@Override
	public List<UploadEntity> getActiveUploads(boolean includeRemote) {
		// Uploads are read for the uid given by ApplicationSpecificParamsHandler and then filtered
		// in memory.
		List<UploadEntity> uploads = uploadDao.findAll(appSpecificParamsHandler.getUid());
		Predicate<UploadEntity> filterActiveUploadsPredicate = null;
		if (includeRemote) {
			filterActiveUploadsPredicate = (e) -> {
				return e.getUf_status() == FileUploadStatus.IN_PROGRESS.ordinal()
						|| e.getUf_status() == FileUploadStatus.IN_QUEUE.ordinal()
						|| e.getUf_status() == FileUploadStatus.REGISTERED.ordinal()
						|| e.getUf_status() == FileUploadStatus.PROVISIONED.ordinal()
						|| e.getUf_status() == FileUploadStatus.SOME_ISSUES.ordinal()
						|| e.getUf_status() == FileUploadStatus.PAUSED.ordinal();
			};
		} else {
			filterActiveUploadsPredicate = (e) -> {
				// Unlike the branch above, this one also drops uploads whose type is REMOTE.
				return e.getUf_type() != FileType.REMOTE.ordinal()
						&& (e.getUf_status() == FileUploadStatus.IN_PROGRESS.ordinal()
								|| e.getUf_status() == FileUploadStatus.IN_QUEUE.ordinal()
								|| e.getUf_status() == FileUploadStatus.REGISTERED.ordinal()
								|| e.getUf_status() == FileUploadStatus.PROVISIONED.ordinal()
								|| e.getUf_status() == FileUploadStatus.SOME_ISSUES.ordinal()
								|| e.getUf_status() == FileUploadStatus.PAUSED.ordinal());
			};
		}
		return uploads.stream().filter(filterActiveUploadsPredicate).collect(Collectors.toList());
	}

	@Override
	public List<UploadEntity> getOngoingUploads() {
		List<UploadEntity> uploads = getActiveUploads(false);
		// Ongoing is narrower than active: IN_QUEUE, REGISTERED and PAUSED uploads are left out.
		Predicate<UploadEntity> filterOngoingUploadsPredicate = (u) -> u.getUf_status() == FileUploadStatus.IN_PROGRESS
				.ordinal() || u.getUf_status() == FileUploadStatus.PROVISIONED.ordinal()
				|| u.getUf_status() == FileUploadStatus.SOME_ISSUES.ordinal();
		return uploads.stream().filter(filterOngoingUploadsPredicate).collect(Collectors.toList());
	}
}

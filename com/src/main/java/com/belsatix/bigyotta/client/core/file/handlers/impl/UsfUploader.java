/*
 * Uploads one USF piece of one BDU of a local file, as a Runnable. The constructor computes the
 * piece's absolute byte range. run precomputes the USF header, stops quietly if the file was
 * deleted, and connects to the BDU's host. It then marks the file, BDU and USF in progress, sends
 * the range through fileTransferHandler and records the USF as succeeded. A failed connection bans
 * the host and fails the BDU, and any error while sending fails both the USF and its BDU.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.file.handlers.ILocalFileTransferHandler;
import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.scheduler.UploadHostAvailabilityMonitor;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UsfUploader implements Runnable {

	private Logger logger;

	private UploadEntity ue;
	private UsfChunkEntity uce;
	private BduChunkEntity bce;
	private long usfStartPosition;
	private long usfEndPosition;

	private IFileStatusHandler fileStatusHandler;
	private ILocalFileTransferHandler fileTransferHandler;

	private UploadHostAvailabilityMonitor uploadHostAvailabilityMonitor;

	public UsfUploader(UploadEntity ue, UsfChunkEntity uce,
			BduChunkEntity bce, IFileStatusHandler fileStatusHandler,
			ILocalFileTransferHandler fileTransferHandler,
			UploadHostAvailabilityMonitor uploadHostAvailabilityMonitor) {
		this.logger = LogManager.getLogger(UsfUploader.class);

		this.ue = ue;
		this.uce = uce;
		this.bce = bce;
		this.fileStatusHandler = fileStatusHandler;
		this.fileTransferHandler = fileTransferHandler;
		this.uploadHostAvailabilityMonitor = uploadHostAvailabilityMonitor;

		// BDU start position from the beginning of file + USF start position in BDU
		this.usfStartPosition = bce.getBc_id()
				* ue.getUf_bdu_size() + uce.getUc_id()
				* ue.getUf_usf_size();
		this.usfEndPosition = this.usfStartPosition + uce.getUc_uf_size();
	}

	@Override
	public void run() {
		long fileId = bce.getBc_uf_id();
		int bduId = bce.getBc_id();
		int usfId = uce.getUc_id();

		logger.info("Starting USF uploader thread for file #{}; BDU #{}; USF #{}", fileId, bduId, usfId);

		String bduToken = bce.getBc_token();
		String fileName = ue.getUf_name();

		// A header failure fails the whole BDU and returns before any USF status is touched.
		try {
			this.fileTransferHandler.preCalculateUsfHeader(bduToken, fileId,
					bduId, usfId, fileName, usfStartPosition, usfEndPosition);
		} catch (Exception e) {
			logger.error(
					"Failed to pre calculate USF header for file #{}; BDU #{}; USF #{}",
					fileId, bduId, usfId, e);

			this.fileStatusHandler.failBDU(bce,
					"failed to pre calculate USF header");
			return;
		}

		// A deleted file ends the thread with no status changes.
		if (this.fileStatusHandler.isDeleted(fileId)) {
			logger.info("File #{} was deleted. Its processing was stopped",
					fileId);
			return;
		}

		String hostname = bce.getBc_uf_hostname();
		boolean isConnected = fileTransferHandler.connectToBDUHost(hostname);
		if (!isConnected) {
			this.fileStatusHandler.updateFileUploadStatus(
					FileUploadStatus.SOME_ISSUES, fileId,
					"issues during connecting to hostname for data transfer");
			logger.warn(
					"Failed to connect to hostname for data transfer of file #{}; BDU #{}; USF #{}",
					fileId, bduId, usfId);

			// The file is marked SOME_ISSUES, the host is passed to the availability monitor's
			// ban, and the BDU is failed; the USF status stays as it was.
			uploadHostAvailabilityMonitor.ban(hostname);

			this.fileStatusHandler.failBDU(bce,
					"unable to connect to BDU upload host " + hostname);
			return;
		}

		try {
			// a USF picked before a pause still goes, but leaves the file Paused
			if (!fileStatusHandler.isPaused(fileId)) {
				fileStatusHandler.updateFileUploadStatus(
						FileUploadStatus.IN_PROGRESS, fileId,
						"started USF processing");
			}
			// The BDU message records its token and size alongside the status.
			fileStatusHandler.updateBDUStatus(bce,
					FileUploadStatus.IN_PROGRESS, "started USF processing"
							+ ". BDU token=" + bduToken + "; BDU size="
							+ bce.getBc_uf_size());
			fileStatusHandler.updateUSFStatus(FileUploadStatus.IN_PROGRESS,
					usfId, uce.getUc_bc_id(), fileId,
					"started USF processing");

			// actual sending of file
			fileTransferHandler.handleUSF(uce, bce, fileName,
					usfStartPosition, usfEndPosition);

			// Reached only when handleUSF returns without throwing.
			fileStatusHandler.succeedUSF(uce,
					"server responded that USF status is 'sent'");
		} catch (Exception e) {
			logger.error(
					"Failed to transfer USF for file #{} to hostname: {} during handling BDU #{} and USF #{} with token={}",
					fileId, bce.getBc_uf_hostname(), bduId, usfId, bduToken,
					e);

			fileStatusHandler.failUSF(uce,
					"server responded that USF status is 'failed'");

			// A single failed USF also fails its whole BDU.
			fileStatusHandler.failBDU(bce,
					"server responded that USF status is 'failed'");
		}
	}
}

/*
 * Reacts to the outcome of a single USF chunk upload and keeps byte progress consistent at USF,
 * BDU and file level. On success it checks byte counts against sizes. On failure it either bans
 * the BDU's host or waits and retries, and both paths release the chunk's lock in StatusBean.
 * Progress changes flow through updateProgress, which applies the same delta at all three levels,
 * so revertProgress undoes a chunk by passing its transferred bytes negated.
 */
package com.belsatix.bigyotta.client.core.beans;

import com.belsatix.bigyotta.client.core.dao.BduChunksDao;
import com.belsatix.bigyotta.client.core.dao.UsfChunksDao;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.scheduler.UploadHostAvailabilityMonitor;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;
import com.belsatix.bigyotta.client.core.utils.TimeUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.util.StringUtils;

@Service
public class DefaultUsfBean implements UsfBean {

	private Logger logger = LogManager.getLogger(getClass());


	@Autowired
	private BduChunksDao bduChunksDao;

	@Autowired
	private IFileStatusHandler fileStatusHandler;

	@Autowired
	private UsfChunksDao usfChunksDao;

	@Autowired
	private StatusBean statusBean;

	@Autowired
	private FileBean fileBean;

	@Autowired
	private BduBean bduBean;

	@Autowired
	private ConnectivityCheckBean connectivityCheckBean;

	@Autowired
	private UploadHostAvailabilityMonitor uploadHostAvailabilityMonitor;


	@Override
	public void markUsfStarted(UsfChunkEntity existingUce) {
		// Setting the USF back to IN_QUEUE is also how handleFailedUpload puts a failed chunk up
		// for another attempt.
		existingUce.setUc_uf_status(FileUploadStatus.IN_QUEUE.ordinal());
		usfChunksDao.updateStatus(existingUce);
	}


	@Override
	public void handleSuccessUpload(UsfChunkEntity existingUce) {

		// get the BDU that this USF belongs to
		BduChunkEntity bduChunkEntity = bduChunksDao.find(existingUce.getUc_bc_id(), existingUce.getUc_uf_id());
		// A count off in either direction, such as 1000 or 1030 bytes for a 1024-byte USF, undoes
		// the chunk's progress and fails the USF.
		if(existingUce.getUc_uf_bytes_transferred() != existingUce.getUc_uf_size()) {
			// rollback transferred bytes if for some reason we transferred more or less then USF size
			revertProgress(existingUce);
			fileStatusHandler.failUSF(existingUce, "amount of bytes transferred per USF exceeded USF size");
		} else {
			// The BDU succeeds only once its own byte count reaches its size, so chunks that
			// finish before that take no BDU action here.
			if(bduChunkEntity.getBc_uf_bytes_transferred() == bduChunkEntity.getBc_uf_size()) {
				fileStatusHandler.succeedBDU(bduChunkEntity, "amount of bytes transferred per BDU equals to BDU size");
				logger.info("USF #{} of BDU #{} of file #{} successfully sent to host: {}", existingUce.getUc_id(), bduChunkEntity.getBc_id(), bduChunkEntity.getBc_uf_id(), bduChunkEntity.getBc_uf_hostname());
			}
		}


		// remove the host that was busy with this USF from the list
		statusBean.unlockHost(existingUce);
	}


	@Override
	public void  handleFailedUpload(UsfChunkEntity existingUce) {
		BduChunkEntity bce = bduChunksDao.find(existingUce.getUc_bc_id(), existingUce.getUc_uf_id());
		String bduUploadHost = bce.getBc_uf_hostname();
		Integer hostFailsNum = statusBean.getHostnameFailsNumber(bduUploadHost);

		// An empty hostname or five recorded failures ends retries. The host is banned and the
		// chunk is unlocked without being requeued.
		if (StringUtils.isEmpty(bduUploadHost) || hostFailsNum >= 5) {
			uploadHostAvailabilityMonitor.ban(bduUploadHost);
			statusBean.unlockHost(existingUce);
			return;
		} else {
			// Blocks the calling thread for the wait before the chunk is unlocked and requeued
			// below.
			handleHostnameFailure(existingUce, bce, bduUploadHost, hostFailsNum);
		}

		statusBean.unlockHost(existingUce);
		markUsfStarted(existingUce);
	}


	private void handleHostnameFailure(UsfChunkEntity usf, BduChunkEntity bce, String bduHostname, int hostFailsNum){

		// TimeUtil computes the wait length from the number of failures already recorded for this
		// host.
		TimeUtil.sleep(TimeUtil.getWaitTimeExp(hostFailsNum));
		// A failure counts against the host only while general connectivity is up. Otherwise the
		// method waits a further 5 seconds without incrementing, so an outage does not push hosts
		// toward the ban threshold.
		if (connectivityCheckBean.isInternetAlive()) {
			statusBean.incrementHostnameFailsNumber(bduHostname);
			logger.info("USF #{} of BDU #{} of file #{} failed to be sent to host: {}. Retrying attempt: #{}", usf.getUc_id(), bce.getBc_id(), bce.getBc_uf_id(), bduHostname, hostFailsNum + 1);
		} else {
			logger.warn("Internet connectivity issues. Waiting for re-establishment of connection");
			TimeUtil.sleep(5000);
		}

	}


	@Override
	public void updateUsfTransferProgress(long fileId, int bduId, int usfId, long bytesTransferred) {
		try {
			// Errors are logged and swallowed, so updateProgress still updates the BDU and file
			// totals even if this write fails.
			usfChunksDao.updateProgress(usfId, bduId, fileId, (int) bytesTransferred);
		} catch (Exception e) {
			logger.error("Error updating status for USF # " + usfId + " of BDU #" + bduId + " of file #" + fileId, e);
		}
	}

	@Override
	public void updateProgress(long fileId, int bduId, int usfId, int bytes){
		updateUsfTransferProgress(fileId, bduId, usfId, bytes);
		bduBean.updateBduTransferProgress(fileId, bduId, bytes);
		fileBean.updateTransferProgress(fileId, bytes);
	}


	@Override
	public void revertProgress(UsfChunkEntity usfChunkEntity) {
		// For example, 4096 bytes transferred becomes -4096, which lowers the USF, BDU and file
		// counts by 4096 each.
		long subtractBytes = usfChunkEntity.getUc_uf_bytes_transferred() * -1L;
		updateProgress(usfChunkEntity.getUc_uf_id(), usfChunkEntity.getUc_bc_id(), usfChunkEntity.getUc_id(), (int) subtractBytes);
		logger.info("Revert USF #{} of BDU #{} of file #{} progress", usfChunkEntity.getUc_id(), usfChunkEntity.getUc_bc_id(), usfChunkEntity.getUc_uf_id());
	}


}

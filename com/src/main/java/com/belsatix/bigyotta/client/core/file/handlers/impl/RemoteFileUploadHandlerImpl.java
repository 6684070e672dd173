/*
 * Registers remote files, given by FTP or HTTP URL, as uploads done by the server, and then polls
 * the server for their progress. uploadFiles stores each entity, probes its URL for size and range
 * support, registers it through cloudControllerDAL and saves the returned upload token. Entities
 * that fail at any step are marked failed and left out of the result. startUploadHandle must be
 * called once to create the single-thread scheduler and start the polling task. Each poll turns
 * server status into name changes, success or failure, promotion to in progress, or progress
 * events; fileTransferSnapshotsMap is touched only by that task.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.constants.DialogUtils;
import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.response.RegisterRemoteUploadResponse;
import com.belsatix.bigyotta.client.core.dal.response.RemoteFileUploadStatusResponse;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.dao.UserDao;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.events.ReactorEventHandler;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.file.handlers.ILocalFileTransferHandler;
import com.belsatix.bigyotta.client.core.file.handlers.IRemoteFileUploadHandler;
import com.belsatix.bigyotta.client.core.file.types.FileType;
import com.belsatix.bigyotta.client.core.model.ProgressUpdateEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.UserEntity;
import com.belsatix.bigyotta.client.core.status.FileTransferStatus;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.util.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoteFileUploadHandlerImpl implements IRemoteFileUploadHandler {

	private Logger						logger;

	@Autowired
	private ApplicationSpecificParamsHandler appSpecificParamsHandler;
	@Autowired
	private ILocalFileTransferHandler						fileTransferHandler;
	@Autowired
	private IFileStatusHandler		fileStatusHandler;
	@Autowired
	private UploadDao uploadDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private ICloudControllerDAL cloudControllerDAL;
	@Autowired
	private ConnectivityCheckBean connectivityCheckBean;
	@Autowired
	private ReactorEventHandler reactor;
	@Autowired
	private IFileStatusHandler fileStatusUpdateHandler;
	
	private ScheduledExecutorService	remoteFileStatusHandleScheduler;
	/**
	 * Last percentage seen per upload id. The poll subtracts it from the new percentage to get the
	 * increment it publishes.
	 */
	private Map<Long, Double> fileTransferSnapshotsMap = new HashMap<Long, Double>();

	private int PROGRESS_RETRIEVAL_INTERVAL			= 5; // seconds
	/**
	 * Turns a percentage into the count stored and published as transferred bytes, e.g. 12.5
	 * percent becomes 125000.
	 */
	private int PERCENT_TO_BYTES_MULTIPLIER			= 10000;
	
	public RemoteFileUploadHandlerImpl() {
		logger = LogManager.getLogger(this.getClass());
	}

	@Override
	public void startUploadHandle() {
		// The scheduler must exist before the daemon is scheduled on it, so this order is
		// required; each call creates a fresh single-thread pool.
		remoteFileStatusHandleScheduler = Executors.newScheduledThreadPool(1);
		startRemoteFileStatusHandleDaemon();
	}
	
	@Override
	public List<UploadEntity> uploadFiles(List<UploadEntity> files) {
		// Holds only entities that were stored, registered and updated with their token, in input
		// order.
		List<UploadEntity> remoteFileEntities = new ArrayList<UploadEntity>(files.size());
		for (UploadEntity uploadEntity : files) {
			long fileId = 0;
			String fileURL = null;
			try {
				// The stored entity's id and name are used below, and the name is treated as the
				// file URL.
				UploadEntity upload = uploadDao.insert(uploadEntity);
				fileId = upload.getUf_id();
				fileURL = upload.getUf_name();
			} catch (Exception e) {
				logger.warn("Error creating data in DB about file " + uploadEntity.getUf_name() + ".");
				fileStatusHandler.failFileUpload(uploadEntity.getUf_id(), "Error creating data in DB about file");
				continue;
			}
			// Probes the URL and registers the remote upload; null means the probe, the owner
			// lookup or the registration did not produce a response.
			RegisterRemoteUploadResponse remoteFileUploadStatusResponse = handleLocalUpload(fileId, fileURL);
			// handling result of registering remote upload
			if (remoteFileUploadStatusResponse == null) {
				// failed to register remote upload
				logger.warn("File with URL " + fileURL + " failed to be remote uploaded. Perhaps it was not found or issues on server.");
				fileStatusHandler.failFileUpload(uploadEntity.getUf_id(), "due null response on registering remote file upload.");
				continue;
			} else {
				logger.log(AppConstants.STATE_LEVEL, "File with URL " + fileURL + " was successfully sent to remote upload.");
			}
			// The token goes on the caller's entity and is persisted, because the polling task
			// sends it with every status query.
			uploadEntity.setUf_upload_token(remoteFileUploadStatusResponse.getUploadToken());
			try {
				uploadDao.update(uploadEntity);
			} catch (Exception e) {
				logger.error("Error updating status of file " + uploadEntity.getUf_name() + ".", e);
				fileStatusHandler.failFileUpload(uploadEntity.getUf_id(), "due problems with updating status of file in DB/cache.");
				continue;
			}
			//if success:
			remoteFileEntities.add(uploadEntity);
		}
		return remoteFileEntities;
	}

	@Override
	public RegisterRemoteUploadResponse handleLocalUpload(Long fileId, String url) {
		if (url.contains("ftp://")) {
			return handleFTPUpload(fileId, url);
		} else {
			return handleHTTPUpload(fileId, url);
		}
	}

	/**
	 * Connects, logs in, reads the file size with SIZE and tests range support with REST, then
	 * disconnects. It then registers the upload under the owning user's session and token. Any
	 * exception, or user info with more than one colon, gives null.
	 */
	private RegisterRemoteUploadResponse handleFTPUpload(Long fileId, String url) {
		 FTPClient ftpClient = null;
		 try {
			URL aUrl = new URL(url);
			ftpClient = new FTPClient();
			// connect and login
			ftpClient.connect(aUrl.getHost(), aUrl.getPort() == -1 ? aUrl.getDefaultPort() : aUrl.getPort());
			int replyCode = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(replyCode)) {
            	throw new IOException("Could not connect");
            }
            // try to detect credentials
            String login = "anonymous";
            String password = "";
            if (aUrl.getUserInfo() != null) {
            	// For example "bob" logs in as bob with an empty password, "bob:pw" as bob with
            	// password pw, and "a:b:c" returns null with no registration.
            	String[] userData = aUrl.getUserInfo().split(":");
            	switch(userData.length) {
            	case 1:
            		login = userData[0];
            		break;
            	case 2 : 
            		login = userData[0];
            		password = userData[1];
            		break;
            	default : return null;
            	} 
            }
           
			ftpClient.login(login, password);
			
			// check if it will let us get the file
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			
			// Binary mode is set first so SIZE reports a byte count.
			ftpClient.sendCommand("SIZE", aUrl.getPath());
			replyCode = ftpClient.getReplyCode();
			// A reply such as "213 1048576" followed by CRLF yields "1048576" once the second
			// token loses its two trailing line-end characters.
			String size = ftpClient.getReplyString().split(" ")[1];
			size = size.substring(0, size.length() - 2);
			ftpClient.pasv();
			// Reply 550 means the file is unavailable, so nothing is registered.
			if (replyCode == 550) {
				//not found
				return null;
			} 
			// REST 1 asks to restart at byte offset 1; a 350 reply means the restart was accepted,
			// which is taken as range support.
			ftpClient.rest("1");
			replyCode = ftpClient.getReplyCode();
			ftpClient.disconnect();
			boolean isRangeSupported = (replyCode == 350);
			
			// The owner is found through the stored upload row, so registration carries that
			// user's session id and token.
			UserEntity userEntity = userDao.findByUserId(uploadDao.find(fileId).getUf_uid());
			return cloudControllerDAL.registerRemoteFileUpload(fileId, url, 
					isRangeSupported, 
					Long.parseLong(size), 
					userEntity.getUr_session_id(), 
					appSpecificParamsHandler.getClientUploadSpeed(), 
					userEntity.getUr_token());
		} catch (Exception e) {
			logger.warn("Error retrieving FTP file info. File URL: " + url, e);
			return null;
		} finally {
			if (ftpClient != null) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					logger.error("Failed to flose FTP connection after retrieving info about file with URL: " + url, e);
				}
			}
		}
	}

	/**
	 * Range support requires an Accept-Ranges header whose value list has the exact element
	 * "bytes". Size is the first Content-Length value, or 0 when that header is absent.
	 */
	private RegisterRemoteUploadResponse handleHTTPUpload(Long fileId, String url) {
		Map<String, List<String>> headers = getFileHeaders(url);

		if (headers == null) {
			return null;
		}
		
		boolean isRangeSupported = false;
		long fileSize = 0;
		
		if (headers.containsKey("Accept-Ranges") && headers.get("Accept-Ranges").contains("bytes")) {
			isRangeSupported = true; 
		}
		if (headers.containsKey("Content-Length")) {
			String contentLengthString = headers.get("Content-Length").get(0);
			fileSize = Long.parseLong(contentLengthString);
		}
		UserEntity userEntity = userDao.findByUserId(uploadDao.find(fileId).getUf_uid());
		return cloudControllerDAL.registerRemoteFileUpload(fileId, url, 
				isRangeSupported, fileSize, userEntity.getUr_session_id(), 
				appSpecificParamsHandler.getClientUploadSpeed(), userEntity.getUr_token());
	}
	
	/**
	 * Tries HEAD first and falls back to GET only when HEAD answers with a code other than 200 or
	 * 302. An exception, such as a malformed URL or an I/O error, returns null without trying GET.
	 */
	private Map<String, List<String>> getFileHeaders(String urlName) {
		try {
			Map<String, List<String>> headers = getFileHeaders(urlName, "HEAD");
			if (headers != null) {
				return headers;
			}
			return getFileHeaders(urlName, "GET");
		} catch (Exception e) {
			logger.warn("Error getting HTTP file headers: {}" + e.getMessage());
			return null;
		}  
	}

	/**
	 * Returns the response headers only for codes 200 and 302; any other code gives null.
	 */
	private Map<String, List<String>> getFileHeaders(String urlName, String httpMethod) throws IOException {
		HttpURLConnection con = null;
		boolean isExists;
		try {
			URL url = new URL(urlName);
			con = (HttpURLConnection) url.openConnection();
			con.setInstanceFollowRedirects(true);
			
			if (url.getUserInfo() != null) {
				// User info from the URL, such as "user:pass", is sent as an HTTP Basic
				// Authorization header.
				String basicAuth = "Basic " + new String(new Base64().encode(url.getUserInfo().getBytes()));
				con.setRequestProperty("Authorization", basicAuth);
			}
			
			con.setRequestMethod(httpMethod);
			int responseCode = con.getResponseCode();
			isExists = (responseCode == 200 || responseCode == 302);
			if (isExists) { 
				// Case-insensitive keys let lookups such as "Content-Length" match any casing.
				// nullsFirst is needed because HttpURLConnection stores the status line under a
				// null key.
				Map<String, List<String>> headers = new TreeMap<String, List<String>>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
				headers.putAll(con.getHeaderFields());
				return headers;
			} else {
				return null;
			}
		} finally {
			if (con != null) {
				// Disconnects on every path, including when an exception propagates.
				con.disconnect();
			}
		}
	}
	
	/**
	 * The scheduled task skips a whole round when a transfer stop was requested or the internet
	 * check fails.
	 */
	private void startRemoteFileStatusHandleDaemon() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				logger.debug("Starting USF handle daemon");
				// Catching everything keeps the task alive, since with scheduleWithFixedDelay an
				// uncaught exception cancels all later runs.
				try {
					// transfer stop requested
					if (fileTransferHandler.isStopRequested()) {
						return;
					}
					
					if( !connectivityCheckBean.isInternetAlive()){
						return;
					}
					// Only remote uploads of the uid from appSpecificParamsHandler are polled,
					// queued ones first and then those in progress.
					List<UploadEntity> pendingInQueueRemoteUploads =  uploadDao.findAll(appSpecificParamsHandler.getUid(), FileUploadStatus.IN_QUEUE, FileType.REMOTE);
					List<UploadEntity> pendingInProgressRemoteUploads =  uploadDao.findAll(appSpecificParamsHandler.getUid(), FileUploadStatus.IN_PROGRESS, FileType.REMOTE);
					
					List<UploadEntity> pendingRemoteUploads = new ArrayList<UploadEntity>();
					pendingRemoteUploads.addAll(pendingInQueueRemoteUploads);
					pendingRemoteUploads.addAll(pendingInProgressRemoteUploads);
					
					for (UploadEntity ue : pendingRemoteUploads) {
						// While transfers are not ACTIVE every entity is skipped, but the loop
						// still runs to the end.
						if (fileTransferHandler.getFileTransferStatus() != FileTransferStatus.ACTIVE) {
							continue;
						}
						// Each upload's status is queried with its stored token and its owner's
						// token; a null response skips the entity until the next round.
						RemoteFileUploadStatusResponse remoteFileUploadStatusResponse = cloudControllerDAL.getRemoteFileUploadStatus(ue.getUf_id(), ue.getUf_upload_token(), userDao.findByUserId(ue.getUf_uid()).getUr_token());
						if (remoteFileUploadStatusResponse == null) {
							continue;
						}
						String customFileName = remoteFileUploadStatusResponse.getCustomFileName();
						// A server-side rename is persisted and published so the UI shows the new
						// name. The status handling below still runs for that entity.
						if (customFileName != null && !ue.getUf_name().equals(customFileName)) {
							//Updating file name if it changed
							ue.setUf_name(customFileName);
							uploadDao.update(ue);
							//Informing UI about name update
							reactor.publish(EventChannels.FILE_NAME_UPDATE_CHANNEL, ue);
						}
						// "Finished" succeeds the upload, and "Failed" fails it and shows a
						// dialog. Any other status except "Registering" promotes a queued upload
						// to in progress with no progress event that round. Everything else falls
						// through to the progress update.
						if(remoteFileUploadStatusResponse.getTransferStatus().equals("Finished")){
							fileStatusUpdateHandler.succeedFileUpload(ue.getUf_id(), "Remote file trasfer finished.");
						} else if (remoteFileUploadStatusResponse.getTransferStatus().equals("Failed")) {
							fileStatusUpdateHandler.failFileUpload(ue.getUf_id(), "Remote file transfer failed. Reason: " + remoteFileUploadStatusResponse.getFailureReason());
							DialogUtils.showRemoteFileTransferFailedDialog(remoteFileUploadStatusResponse.getFailureReason(), ue.getUf_name());
						} else if (!remoteFileUploadStatusResponse.getTransferStatus().equals("Registering")
								&& ue.getUf_status() == FileUploadStatus.IN_QUEUE.ordinal()) {
							// updating status
							fileStatusUpdateHandler.updateFileUploadStatus(FileUploadStatus.IN_PROGRESS, ue.getUf_id(), 
									"Sequencing server registered remote upload.");
						} else {
							// With no snapshot the previous value counts as 0, so the whole
							// percentage is published as the first increment.
							Double previousPersentCompletedSnapshot = fileTransferSnapshotsMap.get(ue.getUf_id());
							double currentPersentCompleted = remoteFileUploadStatusResponse.getPercentsCompleted();
							
							if (previousPersentCompletedSnapshot == null) {
								previousPersentCompletedSnapshot = 0D;
								fileTransferSnapshotsMap.put(ue.getUf_id(), currentPersentCompleted);
							} else {
								fileTransferSnapshotsMap.put(ue.getUf_id(), currentPersentCompleted);
							}
							// For example, a previous 40.0 and a current 42.5 store 425000 here
							// and publish an increment of 25000 below.
							ue.setUf_bytes_transfered(new Double(currentPersentCompleted * PERCENT_TO_BYTES_MULTIPLIER).longValue());

							uploadDao.update(ue);
							// creating entity for updating progress bar
							long bytesTransferred = new Double((currentPersentCompleted - previousPersentCompletedSnapshot) * PERCENT_TO_BYTES_MULTIPLIER).longValue();
							ProgressUpdateEntity progressUpdateEntity = new ProgressUpdateEntity(ue.getUf_id(), bytesTransferred);
							// publishing write progress
							reactor.publish(EventChannels.FILE_TRANSFER_UPDATE_CHANNEL, progressUpdateEntity);
						}
					}
				} catch (Exception e) {
					logger.error("Error in remote file upload status handle daemon: ", e);
				}
			}
		};
		// The first run starts 5 seconds after scheduling, and each later run starts 5 seconds
		// after the previous one ends.
		remoteFileStatusHandleScheduler.scheduleWithFixedDelay(r, 5, PROGRESS_RETRIEVAL_INTERVAL, TimeUnit.SECONDS);
	}

}

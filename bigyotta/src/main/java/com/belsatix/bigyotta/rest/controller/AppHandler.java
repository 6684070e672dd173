/*
 * Sits between the REST layer and the upload engine. It logs users in through the cloud controller
 * and resolves the caller from the "x-session" header. File and upload requests become events
 * published on reactor channels. It also keeps an in-memory upload table for the UI. Listeners
 * subscribed in initIt update that table's rows, and they add per-file byte counts to
 * fileTransferAggregatorMap. A daemon drains that map every 15 seconds to work out speed and time
 * left. initIt subscribes the listeners, starts the daemon, creates the table, measures upload
 * speed and only then announces that file transfer may start; cleanUp stops transfers and the
 * daemon.
 */
package com.belsatix.bigyotta.rest.controller;

import com.belsatix.bigyotta.client.common.model.response.AuthenticationStatus;
import com.belsatix.bigyotta.client.common.model.response.DirectoryTreeResponse;
import com.belsatix.bigyotta.client.common.model.response.UploadActions;
import com.belsatix.bigyotta.client.common.model.response.UploadTableResponse;
import com.belsatix.bigyotta.client.common.model.response.factory.DirectoryTreeFactory;
import com.belsatix.bigyotta.client.core.beans.FileBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.dal.IClientCloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.client.common.model.response.ApplicationUpdateInfoResponse;
import com.belsatix.bigyotta.client.common.model.response.UserLoginResponse;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.dao.UserDao;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.events.ReactorEventHandler;
import com.belsatix.bigyotta.client.core.events.ReactorEventListeners;
import com.belsatix.bigyotta.client.core.file.filter.FileExtensionFilter;
import com.belsatix.bigyotta.client.core.file.handlers.IRegistrationHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.file.selector.UploadSelector;
import com.belsatix.bigyotta.client.core.file.types.FileType;
import com.belsatix.bigyotta.client.core.model.ProgressUpdateEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.UserEntity;
import com.belsatix.bigyotta.client.core.model.factory.UploadEntityFactory;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;
import com.belsatix.bigyotta.client.core.utils.BigYottaSpeedTester;
import com.belsatix.bigyotta.client.core.utils.FormatUtil;
import com.belsatix.bigyotta.client.core.utils.OsHelper;

import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.event.Event;
import reactor.function.Consumer;

@Component
public class AppHandler {

	private Logger logger = LogManager.getLogger(this.getClass());
	@Autowired
	FileBean fileBean;
	@Autowired
	private BigYottaSpeedTester bigYottaSpeedTester;
	@Autowired
	private ICloudControllerDAL cloudControllerDAL;
	@Autowired
	private ApplicationSpecificParamsHandler applicationSpecificParamsHandler;
	@Autowired
	private IRegistrationHandler registrationHandler;
	@Autowired
	private UserDao userDao;
	@Autowired
	private UploadDao uploadDao;
	@Autowired
	private ReactorEventHandler reactor;
	@Autowired
	private ReactorEventListeners reactorEventListeners;
	@Autowired
	private IClientCloudControllerDAL clientCloudControllerDAL;
	@Autowired
	private UploadSelector uploadSelector;
	@Autowired
	private FileExtensionFilter fileExtensionFilter;
	/**
	 * Rows shown to the UI, one per upload, created as a synchronized list in initIt. Readers
	 * iterate a copy, but the copy holds the same row objects, so a setter called on a copied row
	 * changes the table itself.
	 */
	private List<UploadTableResponse> uploadTable;

	/**
	 * Bytes transferred per file id since the last daemon tick. The progress listener adds to it
	 * and the daemon removes each key. For example, events of 4000 and 6000 bytes for file 7 leave
	 * 7→10000 until the next tick.
	 */
	private volatile Map<Long, Long> fileTransferAggregatorMap = new ConcurrentHashMap<>();
	/**
	 * Created by startProgressUpdateDaemon and shut down in cleanUp.
	 */
	private ScheduledExecutorService scheduler;

	/**
	 * Passes this client's version, OS and CPU architecture to the cloud controller and returns
	 * its answer unchanged.
	 */
	public ApplicationUpdateInfoResponse checkUpdates() {
		return clientCloudControllerDAL.getApplicationUpdateInfo(AppConstants.CLIENT_APP_VERSION.get(), OsHelper.getOs(),
				OsHelper.getPlatformArchitecture());
	}

	/**
	 * Any exception from the login call is logged and swallowed, so the caller gets null instead
	 * of an error. saveUserParams stores the user only on a successful status.
	 */
	public UserLoginResponse authenticate(String email, String password) {
		UserLoginResponse response = null;
		try {
			response = cloudControllerDAL.processLogin(email, password);
		} catch (Exception e) {
			logger.error("Got exception during authentication procedure", e);
		}
		saveUserParams(response);
		return response;
	}

	/**
	 * Token variant of the login above, with the same swallowing of exceptions and the same
	 * save-on-success rule.
	 */
	public UserLoginResponse authenticate(String token) {
		UserLoginResponse response = null;
		try {
			response = cloudControllerDAL.processTokenAuth(token);
		} catch (Exception e) {
			logger.error("Got exception during authentication procedure", e);
		}
		saveUserParams(response);
		return response;
	}

	private void saveUserParams(UserLoginResponse response) {
		// A null response or any status other than the SUCCESS code leaves the stored user and uid
		// untouched.
		if (response != null && response.getStatus().equals(AuthenticationStatus.SUCCESS.getCode())) {
			registrationHandler.saveUser(response);
			applicationSpecificParamsHandler.setUid(response.getUid());
		}
	}

	/**
	 * Returns the names of the entities the selector produced rather than the input file names.
	 * All entities go out in one event after each is stamped with the session user's id.
	 */
	public List<String> createLocalUpload(HttpServletRequest httpServletRequest, List<File> files) {
		Integer userId = getUserId(httpServletRequest);
		List<UploadEntity> uploadEntities = uploadSelector.select(files);
		uploadEntities.forEach(ue -> ue.setUf_uid(userId));

		reactor.publish(EventChannels.CREATE_LOCAL_FILE_UPLOAD_CHANNEL, uploadEntities);

		return uploadEntities.stream().map(uploadEntity -> uploadEntity.getUf_name()).collect(Collectors.toList());
	}

	public List<String> createRemoteUpload(HttpServletRequest httpServletRequest, List<String> files) {
		Integer userId = getUserId(httpServletRequest);
		// Unlike local uploads, each path is published as its own event. The input list is
		// returned as given.
		files.stream().forEach(
				file -> reactor.publish(EventChannels.CREATE_REMOTE_FILE_UPLOAD_CHANNEL, UploadEntityFactory.createRemoteUpload(userId, file)));

		return files;
	}

	/**
	 * Returns an empty response object rather than null when no row has this id.
	 */
	public UploadTableResponse getFileStatus(Long fileId) {
		return new ArrayList<>(uploadTable).stream().filter(upload -> upload.getId().equals(fileId)).findAny()
				.orElse(new UploadTableResponse());
	}

	/**
	 * This method and the next three only publish the id. Any change to the table arrives later,
	 * through the listeners subscribed in initIt.
	 */
	public void invalidateFile(Long fileId) {
            reactor.publish(EventChannels.DELETE_FILE_UPLOAD_CHANNEL, fileId);
}

	public void pauseFile(Long fileId) {
            reactor.publish(EventChannels.PAUSE_UPLOAD_CHANNEL, fileId);
	}

	public void resumeFile(Long fileId) {
            reactor.publish(EventChannels.RESUME_UPLOAD_CHANNEL, fileId);
	}

	public void reloadFile(Long fileId) {
            reactor.publish(EventChannels.RELOAD_FILE_UPLOAD_CHANNEL, fileId);
	}

	public List<UploadTableResponse> getUploadList(HttpServletRequest httpServletRequest) {
		Integer userId = getUserId(httpServletRequest);

		// Status is compared as description text, so canceled uploads are hidden by matching the
		// CANCELED description. Only rows owned by the session user are returned.
		return new ArrayList<>(uploadTable).stream().filter(ue -> ue.getUserId().equals(userId) &&
												!ue.getStatus().equals(FileUploadStatus.CANCELED.getDescription()))
                                                .collect(Collectors.toList());
	}

	public List<DirectoryTreeResponse> getFiles(String baseDir) {
		// Lists only the direct children of baseDir, not subdirectories' contents. The extension
		// filter decides which entries become tree entries.
		return Arrays.asList(new File(baseDir).listFiles())
                .stream().filter(fileExtensionFilter::accept)
                .map(DirectoryTreeFactory::getDirectoryTreeEntity)
                .collect(Collectors.toList());
	}

	private Integer getUserId(HttpServletRequest httpServletRequest) {
		// A missing or unknown session header yields no user, and the method throws
		// UnauthorizedException, which Spring turns into a 401.
		UserEntity userEntity = userDao.findBySessionId(httpServletRequest.getHeader("x-session"));

		if (userEntity != null) {
			return userEntity.getUr_uid();
		}

		throw new UnauthorizedException("Session not found");
	}

	@PostConstruct
	public void initIt() throws Exception {

		// Listeners are subscribed before the INIT event is published at the end, so status and
		// progress events from transfers started by it reach the table.
		subscribeListeners();
        startProgressUpdateDaemon();
        this.uploadTable = Collections.synchronizedList(new ArrayList<>());

        try{
            // A failed speed test is only logged; startup continues and the log line below reports
            // whatever speed the handler already holds.
            applicationSpecificParamsHandler.setClientUploadSpeed(bigYottaSpeedTester.testSpeed());
        } catch (Exception e){
            logger.error("Failed to test client upload speed",e);
        }
        logger.info(String.format("Internet upload speed: %f Mbit/s", applicationSpecificParamsHandler.getClientUploadSpeed()));

        reactor.publish(EventChannels.INIT_FILE_TRANSFER_CHANNEL,null);
	}

	@PreDestroy
	public void cleanUp() throws Exception {
        reactorEventListeners.stopFileTransfer();
        // shutdownNow interrupts the progress daemon and drops any pending ticks.
        scheduler.shutdownNow();
	}

	private void subscribeListeners() {
		reactor.subscribe(EventChannels.FILE_STATUS_UPDATE_CHANNEL, getFileUploadStatusUpdateListener());
		reactor.subscribe(EventChannels.FILE_TRANSFER_UPDATE_CHANNEL, getFileTransferProgressUpdateListener());
		reactor.subscribe(EventChannels.FILE_NAME_UPDATE_CHANNEL, getFileNameUpdateListener());
		reactor.subscribe(EventChannels.FILE_REMOVED_CHANNEL, getFileRemoveListener());
		reactor.subscribe(EventChannels.ADD_FILES_TO_TABLE_CHANNEL, getAddFileToTableListener());
    }

	/**
	 * Adds the event's byte count to the aggregator for the daemon. The percentage shown is
	 * computed from the database's transferred bytes and size, not from the event. For example,
	 * 250 of 1000 bytes shows "25.0%". If no row has the file's id, it returns quietly.
	 */
	private Consumer<Event<?>> getFileTransferProgressUpdateListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> t) {
                ProgressUpdateEntity progressUpdateEntity = (ProgressUpdateEntity) t.getData();
                long currentFileBytesTransferred = progressUpdateEntity.getBytesTransferred();

                fileTransferAggregatorMap.merge(progressUpdateEntity.getFileId(), currentFileBytesTransferred, Long::sum);
                long fileId = progressUpdateEntity.getFileId();
                List<UploadTableResponse> viewEntities = new ArrayList<>(uploadTable);
                UploadEntity uploadEntity = uploadDao.find(fileId);

                if (uploadEntity != null) {
                    Double progressPercent = ((double) uploadEntity.getUf_bytes_transfered() / (double) uploadEntity.getUf_size()) * 100;
                    int element = -1;
                    for (int i = 0; i < viewEntities.size(); i++) {
                        if (uploadEntity.getUf_id() == viewEntities.get(i).getId()) {
                            element = i;
                            break;
                        }
                    }
                    if (element == -1) return;
                    int finalElement = element;
                    // The row comes from a copy of the list but is the same object held in
                    // uploadTable, so the new progress is visible to readers.
                    viewEntities.get(finalElement).setProgress(String.format("%.1f%%", progressPercent));
                    logger.info("Progress of file #" + fileId + " was updated. Now it is " + progressPercent + " %.");
                } else {
                    logger.info("Progress of file #" + fileId + " was not updated because it doesn't exist in DB.");
                }
            }
        };
    }

    /**
     * Renames the matching table row to the entity's current uf_name; an event for a file with no
     * row is ignored.
     */
    private Consumer<Event<?>> getFileNameUpdateListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> t) {
                List<UploadTableResponse> viewEntities = new ArrayList<>(uploadTable);
                UploadEntity uploadEntity = (UploadEntity) t.getData();
                int element = -1;
                for (int i = 0; i < viewEntities.size(); i++) {
                    if (uploadEntity.getUf_id() == viewEntities.get(i).getId()) {
                        element = i;
                        break;
                    }
                }
                if (element == -1) return;
                int finalElement = element;
                viewEntities.get(finalElement).setTitle(uploadEntity.getUf_name());
            }
        };
    }

    private Consumer<Event<?>> getFileRemoveListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> t) {
                // The event data is a map whose "fileId" entry holds the Long id of the removed
                // upload.
                Map<String, Object> eventData = (Map<String, Object>) t.getData();
                Long fileId = (Long) eventData.get("fileId");
                Optional<UploadTableResponse> tableItem = new ArrayList<>(uploadTable).stream().filter(e -> Objects.equals(e.getId(), fileId)).findFirst();

                if (!tableItem.isPresent()) {
                    return;
                }

                // Removes from the real table, not the copy, so the row disappears for all later
                // readers.
                uploadTable.remove(tableItem.get());
                logger.log(AppConstants.STATE_LEVEL, "File # " + fileId + " removed from list.");
            }
        };
    }

    private Consumer<Event<?>> getAddFileToTableListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> t) {
                // The event data is the list of UploadEntity objects to show as new rows.
                addUploadEntitiesToTable((List<UploadEntity>) t.getData());
            }
        };
    }

    private void addUploadEntitiesToTable(List<UploadEntity> uploadEntities) {
        for (UploadEntity ue : uploadEntities) {
            // Strips everything up to the last '/' and then up to the last '\\'. For example,
            // "/home/u/report.pdf" becomes "report.pdf"; lastIndexOf returns -1 when a separator
            // is absent, so substring(0) keeps the whole string.
            String fileName = ue.getUf_name().substring(ue.getUf_name().lastIndexOf("/") + 1, ue.getUf_name().length());
            fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length()); // In case of Win OS
            String fileExtention = ue.getUf_name();
            fileExtention = "." + Files.getFileExtension(fileExtention);
            // uf_status is used as an index into FileUploadStatus.values(), so it must be a valid
            // ordinal. The user id fills both the userId and uid arguments.
            addFileToTable(Long.valueOf(ue.getUf_id()), Integer.valueOf(ue.getUf_uid()), fileName, fileExtention,
                    FileUploadStatus.values()[ue.getUf_status()], ue.getUf_type(), ue.getUf_uid());
        }
    }

    /**
     * New rows always start with the "0 %" progress text.
     */
    private void addFileToTable(Long fileId, Integer userId, String name, String extention, FileUploadStatus fileUploadStatus, int uploadType, int uid) {
        addFileToTable(fileId, userId, name, extention, fileUploadStatus, "0 %", uploadType, uid);
    }

    private void addFileToTable(Long fileId, Integer userId, String name, String extention, FileUploadStatus fileUploadStatus, String progress, int uploadType, int uid) {
        // Paused uploads offer the PAUSE action and all others RESUME. Speed and time left start
        // as "---" until the daemon fills them in.
        UploadActions action = fileUploadStatus == FileUploadStatus.PAUSED ? UploadActions.PAUSE : UploadActions.RESUME;
        boolean isReload = false;
        String speedText = "---";
        // queued remote uploads are shown as an in-progress import without user actions
        if (uploadType == FileType.REMOTE.ordinal() && fileUploadStatus == FileUploadStatus.IN_QUEUE) {
            action = UploadActions.DISABLED;
            fileUploadStatus = FileUploadStatus.IN_PROGRESS;
            speedText = "Importing";
        }
        UploadTableResponse fileEntity = new UploadTableResponse(fileId, userId, progress, name,
                fileUploadStatus.getDescription(), speedText, "---", action);
        uploadTable.add(fileEntity);
    }

    /**
     * Maps uf_status to its description and sets it on the matching row. FAILED offers RELOAD and
     * clears terminate. SUCCESSFUL disables actions and shows 100 % with speed and time cleared.
     * PAUSED offers PAUSE and clears speed. Other statuses change only the status text.
     */
    private Consumer<Event<?>> getFileUploadStatusUpdateListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> t) {
                UploadEntity uploadEntity = (UploadEntity) t.getData();
                int status = uploadEntity.getUf_status();
                String fileName = uploadEntity.getUf_name();
                List<UploadTableResponse> viewEntities = new ArrayList<>(uploadTable);
                int element = -1;
                for (int i = 0; i < viewEntities.size(); i++) {
                    if (uploadEntity.getUf_id() == viewEntities.get(i).getId()) {
                        element = i;
                        break;
                    }
                }
                if (element == -1) return;
                int itemNumber = element;

                boolean isPaused = viewEntities.get(itemNumber).getStatus().equals(FileUploadStatus.PAUSED.getDescription());

                UploadTableResponse uploadTableEntity = viewEntities.get(itemNumber);
                uploadTableEntity.setStatus(getTextFileStatus(status));

                switch (FileUploadStatus.values()[status]) {
                    case FAILED:
                        uploadTableEntity.setAction(UploadActions.RELOAD.getTitle());
                        uploadTableEntity.setTerminate(false);
                        break;
                    case SUCCESSFUL:
                        uploadTableEntity.setAction(UploadActions.DISABLED.getTitle());
                        uploadTableEntity.setProgress("100 %");
                        uploadTableEntity.setSpeed("---");
                        uploadTableEntity.setTimeLeft("---");
                        break;
                    case PAUSED:
                        uploadTableEntity.setStatus(FileUploadStatus.PAUSED.getDescription());
                        uploadTableEntity.setSpeed("---");
                        uploadTableEntity.setAction(UploadActions.PAUSE.getTitle());
                        break;
                    default:
                        break;
                }

            }

            private String getTextFileStatus(Integer uploadStatusId) {
                return FileUploadStatus.values()[uploadStatusId].getDescription();
            }
        };
    }

	/**
	 * Runs on a single thread, first 15 seconds after start and then every 15 seconds. Each tick
	 * drains the aggregator and maps table ids to row indexes from a snapshot. It updates speed
	 * and time left only for in-progress local uploads that have both a database entry and a row.
	 * For example, 3,000,000 bytes in a tick for a 10,000,000-byte file with 4,000,000 sent gives
	 * 200 bytes/ms and 6,000,000 × 15000 / 3,000,000 = 30,000 ms left.
	 */
	private void startProgressUpdateDaemon() {
        scheduler = Executors.newScheduledThreadPool(1);
        Runnable handler = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<Long, Long> fileTransferAggregatorMapCopy = new HashMap<>();
                    for (Long fileId : fileTransferAggregatorMap.keySet()) {
                        // Removing each key makes bytes merged after that moment start a fresh
                        // count for the next tick instead of being counted twice.
                        fileTransferAggregatorMapCopy.put(fileId, fileTransferAggregatorMap.remove(fileId));
                    }
                    Map<Long, Integer> fileIdTableIdMapper = new HashMap<>();
                    List<UploadTableResponse> viewEntities = new ArrayList<>(uploadTable);
                    for (int i = 0; i < viewEntities.size(); i++) {
                        long tableFileId = viewEntities.get(i).getId();
                        // If two rows share an id, the later index wins.
                        fileIdTableIdMapper.put(tableFileId, i);
                    }
                    for (Map.Entry<Long, Long> entity : fileTransferAggregatorMapCopy.entrySet()) {
                        final long fileId = entity.getKey();
                        final long bytesTransferredPerIteration = entity.getValue();
                        if (bytesTransferredPerIteration < 0) continue;
                        UploadEntity uploadEntity = uploadDao.find(fileId);
                        if (uploadEntity == null) continue;
                        final long transferredBytesInGeneral = uploadEntity.getUf_bytes_transfered();
                        final long fileSize = uploadEntity.getUf_size();
                        // matches the 15 second schedule period below
                        final long timeDiffPerIteration = 15 * 1000;
                        if (uploadEntity.getUf_status() != FileUploadStatus.IN_PROGRESS.ordinal() ||
                                uploadEntity.getUf_type() == FileType.REMOTE.ordinal()) continue;
                        Integer element = fileIdTableIdMapper.get(fileId);
                        if (element == null) {
                            logger.warn("Problem updating status of file #" + fileId + ". No such fileId in table list.");
                            continue;
                        }
                        // Speed is the tick's bytes over the fixed 15,000 ms. Time left scales the
                        // remaining bytes by the milliseconds each byte took in this tick.
                        double speedInBytesPerMillis = (double) bytesTransferredPerIteration / timeDiffPerIteration;
                        double lastTimeInMillis = (double) (fileSize - transferredBytesInGeneral) *
                                ((double) timeDiffPerIteration / (double) bytesTransferredPerIteration);
                        if (element == -1) continue;
                        int finalElement = element;
                        viewEntities.get(finalElement).setSpeed(FormatUtil.getSpeedFormattedOutputString(speedInBytesPerMillis));
                        viewEntities.get(finalElement).setTimeLeft(FormatUtil.getTimeLeftFormattedOutputString(lastTimeInMillis));
                        logger.info("Speed of file #" + fileId + " was updated. Now it is " + speedInBytesPerMillis + " bytes/millisecond.");
                        logger.info("Time left of file #" + fileId + " was updated. Now it is " + lastTimeInMillis + " milliseconds.");
                    }
               }catch(Exception e) {
                    logger.error("Error in progress updater daemon: ", e);
                }
            }
        };
        // The 15-second period is the interval assumed by timeDiffPerIteration above.
        scheduler.scheduleAtFixedRate(handler, 15, 15, TimeUnit.SECONDS);
    }
}

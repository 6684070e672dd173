/*
 * Wires the upload workflow onto reactor channels: after injection it subscribes one consumer per
 * channel, and each consumer turns an event payload into calls on the local or remote upload
 * handlers, the DAO or the status handler. Most listeners that create or reset uploads end by
 * publishing the affected entities to ADD_FILES_TO_TABLE_CHANNEL. The uploadStarted flag is shared
 * across init events, and the application params handler is filled lazily on the first init event.
 * Pause, resume, reload and delete expect a bare file id as payload, while file removal expects a
 * map.
 */
package com.belsatix.bigyotta.client.core.events;

import com.google.common.io.Files;
import com.belsatix.bigyotta.client.core.beans.FileBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.constants.DialogUtils;
import com.belsatix.bigyotta.client.core.dal.IClientCloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.response.ClientJoinNotificationResponse;
import com.belsatix.bigyotta.client.core.dal.response.RegisterRemoteUploadResponse;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.file.handlers.ILocalFileTransferHandler;
import com.belsatix.bigyotta.client.core.file.handlers.ILocalFileUploadHandler;
import com.belsatix.bigyotta.client.core.file.handlers.IRemoteFileUploadHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.scheduler.ValidationStatusWatchdog;
import com.belsatix.bigyotta.client.core.status.FileTransferStatus;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.event.Event;
import reactor.function.Consumer;

@Component
public class ReactorEventListeners {

    /**
     * Logger for this class; the create-remote listener writes its warnings, errors and the custom
     * STATE_LEVEL success message here.
     */
    public Logger logger = LogManager.getLogger(this.getClass());

    @Autowired
    private ILocalFileTransferHandler fileTransferHandler;

    @Autowired
    private FileBean fileBean;

    @Autowired
    private ApplicationSpecificParamsHandler applicationParamsHandler;

    @Autowired
    private UploadDao uploadDao;

    @Autowired
    private ReactorEventHandler reactor;

    @Autowired
    private IFileStatusHandler fileStatusHandler;

    @Autowired
    private ILocalFileUploadHandler localFileUploadHandler;

    @Autowired
    private IRemoteFileUploadHandler remoteFileUploadHandler;

    @Autowired
    private ValidationStatusWatchdog validationStatusWatchdog;

    @Autowired
    private IClientCloudControllerDAL clientCloudControllerDAL;

    /**
     * Set on the first init event and never cleared in this class, so the remote handler and
     * watchdog are started at most once per bean.
     */
    private boolean uploadStarted = false;

    /**
     * Runs after field injection, so the reactor wrapper is already set when the consumers are
     * registered.
     */
    @PostConstruct
    public void subscribeListeners() {
        reactor.subscribe(EventChannels.INIT_FILE_TRANSFER_CHANNEL, getInitFileTransferListener());
        reactor.subscribe(EventChannels.DELETE_FILE_UPLOAD_CHANNEL, getDeleteFileListener());
        reactor.subscribe(EventChannels.CREATE_REMOTE_FILE_UPLOAD_CHANNEL, getCreateRemoteListener());
        reactor.subscribe(EventChannels.CREATE_LOCAL_FILE_UPLOAD_CHANNEL, getCreateLocalListener());
        reactor.subscribe(EventChannels.PAUSE_UPLOAD_CHANNEL, getPauseListener());
        reactor.subscribe(EventChannels.RESUME_UPLOAD_CHANNEL, getResumeListener());
        reactor.subscribe(EventChannels.RELOAD_FILE_UPLOAD_CHANNEL, getReloadListener());
        reactor.subscribe(EventChannels.FILE_REMOVED_CHANNEL, getFileRemoveListener());
    }

    /**
     * Stops only the local upload handle and marks the transfer stopped; uploadStarted is left
     * unchanged, so a later init event starts the local handle again but not the remote handler or
     * watchdog.
     */
    public void stopFileTransfer() {
        localFileUploadHandler.stopUploadHandle();
        fileTransferHandler.setFileTransferStatus(FileTransferStatus.STOPPED);
    }

    private Consumer<Event<?>> getInitFileTransferListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> event) {
                // The local handle starts on every init event, unlike the remote handler and
                // watchdog below.
                localFileUploadHandler.startUploadHandle();
                if (!uploadStarted) {
                    remoteFileUploadHandler.startUploadHandle();
                    validationStatusWatchdog.startUploadHandle();
                    uploadStarted = true;
                }
                // A timeout of zero is taken to mean the params were not fetched yet, so the
                // server is asked only until a value is stored.
                if (applicationParamsHandler.getNodeAliveTimeout() == 0) {
                    ClientJoinNotificationResponse response = clientCloudControllerDAL.requestBasicApplicationParams();
                    if (response == null) {
                        // A null response ends the handler before the table reset is published,
                        // and the next init event asks again.
                        return;
                    }
                    Long nodeAliveTimeout = response.getNodeAliveTimeout();
                    if (nodeAliveTimeout != null) {
                        applicationParamsHandler.setNodeAliveTimeout(nodeAliveTimeout);
                    } else {
                        // Falls back to 6 when the server response carries no timeout, so later
                        // init events skip the request.
                        applicationParamsHandler.setNodeAliveTimeout(6L);
                    }
                }
                reactor.publish(EventChannels.ADD_FILES_TO_TABLE_CHANNEL, fileBean.resetActiveUploads());
            }
        };
    }

    private Consumer<Event<?>> getDeleteFileListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> event) {
                // The payload must be a Long; it is unboxed by the cast, so a null or another type
                // throws here.
                long fileId = (long) event.getData();
                localFileUploadHandler.terminateFileUpload(fileId);
            }
        };
    }

    private Consumer<Event<?>> getCreateRemoteListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> event) {
                UploadEntity uploadEntity = (UploadEntity) event.getData();
                String fileURL = uploadEntity.getUf_name();
                String fileExtention = "." + Files.getFileExtension(fileURL);
                //Save file
                long fileId;
                try {
                    // The database id returned by the insert is the one passed to the remote
                    // handler below.
                    fileId = uploadDao.insert(uploadEntity).getUf_id();
                } catch (Exception e) {
                    DialogUtils.showRemoteFileMissingDialog(fileURL);
                    logger.warn("Error creating data in DB about file " + fileURL + ".", e);
                    // A failed insert stops here, so nothing is registered remotely and nothing is
                    // published.
                    return;
                }
                RegisterRemoteUploadResponse remoteFileUploadStatusResponse =
                        remoteFileUploadHandler.handleLocalUpload(fileId, fileURL);
                if (remoteFileUploadStatusResponse == null) {
                    DialogUtils.showRemoteFileMissingDialog(fileURL);
                    logger.warn("File with URL " + fileURL + " failed to be remote uploaded. Perhaps it was not found or issues on server.");
                    // Marks the upload failed under the id from the event's entity, then returns
                    // before any token is stored or the table is updated.
                    fileStatusHandler.failFileUpload(uploadEntity.getUf_id(),
                            "due null response on registering remote file upload.");
                    return;
                }
                logger.log(AppConstants.STATE_LEVEL, "File with URL " + fileURL + " was successfully sent to remote upload.");
                // Stores the server's upload token on the entity so that the update below persists
                // it.
                uploadEntity.setUf_upload_token(remoteFileUploadStatusResponse.getUploadToken());
                try {
                    uploadDao.update(uploadEntity);
                } catch (Exception e) {
                    logger.error("Error updating status of file " + uploadEntity.getUf_name() + ".", e);
                    // A failed update is logged and marked failed, but the handler still goes on
                    // to publish the entity.
                    fileStatusHandler.failFileUpload(uploadEntity.getUf_id(), "due problems with updating status of file in DB/cache.");
                }
                // Wrapped in a one-element list so this channel always receives a list, matching
                // what the local listener publishes.
                reactor.publish(EventChannels.ADD_FILES_TO_TABLE_CHANNEL, Arrays.asList(uploadEntity));
            }
        };
    }

    private Consumer<Event<?>> getCreateLocalListener() {
        return event -> {
            // The payload is cast to a raw List and passed on, so its element type is whatever the
            // publisher sent; the entities returned by the handler are what reaches the table.
            List<UploadEntity> uploadEntities = localFileUploadHandler.uploadFiles((List) event.getData());
            reactor.publish(EventChannels.ADD_FILES_TO_TABLE_CHANNEL, uploadEntities);
        };
    }

    private Consumer<Event<?>> getFileRemoveListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> event) {
                // The payload is a map and the file id is read from its "fileId" key, unlike the
                // other listeners, which take a bare id.
                Map<String, Object> eventData = (Map<String, Object>) event.getData();
                Long fileId = (Long) eventData.get("fileId");
                // Terminates the running upload first, then records it as CANCELED with the reason
                // text.
                localFileUploadHandler.terminateFileUpload(fileId);
                fileStatusHandler.updateFileUploadStatus(FileUploadStatus.CANCELED, fileId, "File has become not available");
            }
        };
    }

    private Consumer<Event<?>> getPauseListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> event) {
                // Same bare-Long payload as the delete listener; a null or non-Long payload fails
                // on the cast.
                long fileId = (long) event.getData();
                localFileUploadHandler.pauseFileUpload(fileId);
            }
        };
    }

    private Consumer<Event<?>> getResumeListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> event) {
                long fileId = (long) event.getData();
                // Handed to the local handler only; the remote handler and watchdog are not told
                // of resumes.
                localFileUploadHandler.resumeFileUpload(fileId);
            }
        };
    }

    private Consumer<Event<?>> getReloadListener() {
        return new Consumer<Event<?>>() {
            @Override
            public void accept(Event<?> event) {
                long fileId = (long) event.getData();
                // Reload, like pause and resume, affects only the local handler for this file id.
                localFileUploadHandler.reloadFileUpload(fileId);
            }
        };
    }
}

/*
 * Console adapter that turns one path, URI or file id into a request object, calls the uploader
 * service, and reports the result through the table helper, the logger or standard output. Upload
 * creation and the upload list are the only calls that need a session id, and they take it from
 * SessionHandler, which asks for credentials on first use. The per-file actions and the directory
 * listing send no session id. A success line is logged only after the service call returns; if the
 * service throws, nothing is logged here.
 */
package com.belsatix.bigyotta.client.rest.console.service;

import com.belsatix.bigyotta.client.common.BigYottaUploaderService;
import com.belsatix.bigyotta.client.common.model.request.CreateUploadRequest;
import com.belsatix.bigyotta.client.common.model.request.DirectoryRequest;
import com.belsatix.bigyotta.client.common.model.request.SingleFileRequest;
import com.belsatix.bigyotta.client.common.model.response.ApplicationUpdateInfoResponse;
import com.belsatix.bigyotta.client.common.model.response.UploadTableResponse;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.constants.Version;
import com.belsatix.bigyotta.client.rest.console.helper.TableHalper;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestApiHandler {
    /**
     * Used for the per-file success lines and for the status dump at the custom STATE_LEVEL.
     */
    private Logger logger = LogManager.getLogger(this.getClass());

    @Autowired
    BigYottaUploaderService bigYottaUploaderService;

    /**
     * Shared source of the session id; its first use may block on a console login prompt.
     */
    @Autowired
    SessionHandler sessionHandler;

    @Autowired
    TableHalper tableHalper;

    /**
     * The request holds a list of files, so the single path becomes a one-element list. The
     * session id is read before the service call runs, so any login prompt appears first.
     */
    public void createLocalUpload(String filePath) {
        CreateUploadRequest createUploadRequest = new CreateUploadRequest();
        createUploadRequest.setFiles(Arrays.asList(filePath));
        tableHalper.printCreateUpload(bigYottaUploaderService.createLocalUpload(createUploadRequest, sessionHandler.getSessionId()));
    }

    /**
     * Same flow as a local upload, but the one entry is a URI and goes to the remote-upload call.
     */
    public void createRemoteUpload(String uri) {
        CreateUploadRequest createUploadRequest = new CreateUploadRequest();
        createUploadRequest.setFiles(Arrays.asList(uri));
        tableHalper.printCreateUpload(bigYottaUploaderService.createRemoteUpload(createUploadRequest, sessionHandler.getSessionId()));
    }

    /**
     * Needs a session id, so it may trigger the console login before the table is printed.
     */
    public void list() {
        List<UploadTableResponse> uploadsList = bigYottaUploaderService.uploadsList(sessionHandler.getSessionId());
        tableHalper.printUploadsTable(uploadsList);
    }

    /**
     * The log line is reached only if invalidateUpload returns normally.
     */
    public void invalidate(Long fileId) {
        SingleFileRequest singleFileRequest = new SingleFileRequest();
        singleFileRequest.setFileId(fileId);
        bigYottaUploaderService.invalidateUpload(singleFileRequest);
        logger.info("Invalidation file # " + fileId + " succeeded");
    }

    public void pause(Long fileId) {
        SingleFileRequest singleFileRequest = new SingleFileRequest();
        singleFileRequest.setFileId(fileId);
        bigYottaUploaderService.pauseUpload(singleFileRequest);
        logger.info("Pausing file # " + fileId + " succeeded");
    }

    public void resume(Long fileId) {
        SingleFileRequest singleFileRequest = new SingleFileRequest();
        singleFileRequest.setFileId(fileId);
        bigYottaUploaderService.resumeUpload(singleFileRequest);
        logger.info("Resuming file # " + fileId + " succeeded");

    }

    /**
     * Logs "started" rather than "succeeded": the message reports only that the reload request was
     * accepted.
     */
    public void reupload(Long fileId) {
        SingleFileRequest singleFileRequest = new SingleFileRequest();
        singleFileRequest.setFileId(fileId);
        bigYottaUploaderService.reloadFileUpload(singleFileRequest);
        logger.info("Reload file # " + fileId + " started");

    }

    /**
     * No session id is sent; the base directory string is passed as given.
     */
    public void directoryList(String baseDir) {
        DirectoryRequest directoryRequest = new DirectoryRequest();
        directoryRequest.setBaseDir(baseDir);
        tableHalper.printFileList(bigYottaUploaderService.directoryList(directoryRequest));

    }

    public void uploadStatus(Long fileId) {
        SingleFileRequest singleFileRequest = new SingleFileRequest();
        singleFileRequest.setFileId(fileId);
        // The status object is written at the custom STATE_LEVEL through its toString form, not
        // through the table helper.
        logger.log(AppConstants.STATE_LEVEL, bigYottaUploaderService.getUploadStatus(singleFileRequest).toString());

    }

    public void checkUpdates() {
        ApplicationUpdateInfoResponse updateMessage = bigYottaUploaderService.checkUpdates();
        // A new version is reported only when the response is non-null and its version compares
        // strictly greater than CLIENT_APP_VERSION; an equal or older version, or a null response,
        // prints the no-update message.
        if (updateMessage != null && new Version(updateMessage.getVersionNumber()).compareTo((AppConstants.CLIENT_APP_VERSION)) > 0) {
            System.out.println("New client version is available: v. " + updateMessage.getVersionNumber() + "\nDownload url: " + updateMessage.getDownloadUrl());
        } else {
            System.out.println("No new version is available!");
        }
    }

}

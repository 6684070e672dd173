/*
 * REST endpoints for login, update checks, upload management and directory browsing. Each endpoint
 * unwraps its JSON body, passes the values to the injected AppHandler, logs before and after, and
 * returns the handler's result for Spring to serialize. Per-file operations such as status, pause,
 * resume, invalidate and reupload are addressed by a file id. The upload-creation and upload-list
 * calls also pass the raw HttpServletRequest to the handler. All endpoints except the plain-text
 * health check use POST.
 */
package com.belsatix.bigyotta.rest.controller;

import com.belsatix.bigyotta.client.common.model.request.AuthorizeRequest;
import com.belsatix.bigyotta.client.common.model.request.CreateUploadRequest;
import com.belsatix.bigyotta.client.common.model.request.DirectoryRequest;
import com.belsatix.bigyotta.client.common.model.request.SingleFileRequest;
import com.belsatix.bigyotta.client.common.model.response.DirectoryTreeResponse;
import com.belsatix.bigyotta.client.common.model.response.UploadTableResponse;
import com.belsatix.bigyotta.client.common.model.request.TokenAuthorizeRequest;
import com.belsatix.bigyotta.client.common.model.response.ApplicationUpdateInfoResponse;
import com.belsatix.bigyotta.client.common.model.response.UserLoginResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")
public class AppController {

    /**
     * The logger is keyed by the runtime class through getClass(), so a subclass would log under
     * its own name.
     */
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * The handler is injected into the field by Spring and holds all the logic; this controller
     * only adapts requests to it and logs.
     */
    @Autowired
    private AppHandler appHandler;

    /**
     * Returns the literal "ok" without calling the handler, so it shows only that the web layer
     * answers.
     */
    @RequestMapping(value = "/health", method = RequestMethod.GET, produces = MediaType.TEXT_PLAIN_VALUE)
    @ResponseBody
    public String healthCheck() {
        return "ok";
    }

    /**
     * Takes no request body; the handler's update info is returned as is.
     */
    @RequestMapping(value = "checkUpdates", method = RequestMethod.POST)
    public ApplicationUpdateInfoResponse checkUpdates() {
        return appHandler.checkUpdates();
    }

    @RequestMapping(value = "login", method = RequestMethod.POST)
    public UserLoginResponse authenticate(@RequestBody AuthorizeRequest request) {
        // Only a class name is logged, not the request, so the email and password are never
        // written to the log.
        logger.info("Got request: {}", AuthorizeRequest.class.getSimpleName());
        final UserLoginResponse response = appHandler.authenticate(request.getEmail(), request.getPassword());
        logger.info("Authenticate done. Request: {}, response: {}", AuthorizeRequest.class.getSimpleName(), response);
        return response;
    }

    @RequestMapping(value = "tokenAuth", method = RequestMethod.POST)
    public UserLoginResponse tokenAuthenticate(@RequestBody TokenAuthorizeRequest request) {
        // As with login, only a class name is logged, so the access token does not appear in the
        // log.
        logger.info("Got request: {}", AuthorizeRequest.class.getSimpleName());
        // Uses the handler's single-argument authenticate overload, which takes the token instead
        // of an email and password.
        final UserLoginResponse response = appHandler.authenticate(request.getAccessToken());
        logger.info("Authenticate done. Request: {}, response: {}", AuthorizeRequest.class.getSimpleName(), response);
        return response;
    }

    @RequestMapping(value = "create/local", method = RequestMethod.POST)
    public List<String> createLocalUpload(HttpServletRequest httpServletRequest, @RequestBody CreateUploadRequest createUploadRequest) {
        logger.info("Got create local request: {}", createUploadRequest);
        // Each path string from the request is turned into a File before delegation. The returned
        // list of strings comes straight from the handler.
        final List<String> filesToUpload = appHandler.createLocalUpload(httpServletRequest, createUploadRequest.getFiles().stream().map(File::new).collect(Collectors.toList()));
        logger.info("Upload creation done. Request: {}", createUploadRequest);
        return filesToUpload;
    }

    @RequestMapping(value = "create/remote", method = RequestMethod.POST)
    public List<String> createRemoteUpload(HttpServletRequest httpServletRequest, @RequestBody CreateUploadRequest createUploadRequest) {
        logger.info("Got create remote request: {}", createUploadRequest);
        // Unlike the local variant, the paths are passed on as plain strings without being turned
        // into File objects.
        final List<String> filesToUpload = appHandler.createRemoteUpload(httpServletRequest, createUploadRequest.getFiles());
        logger.info("Upload creation done. Request: {}", createUploadRequest);
        return filesToUpload;
    }

    @RequestMapping(value = "status", method = RequestMethod.POST)
    public UploadTableResponse getUploadStatus(@RequestBody SingleFileRequest singleFileRequest) {
        logger.info("Got get upload status request: {}", singleFileRequest);
        // Looks up the status of one upload by its file id and returns it as a single table row.
        final UploadTableResponse response = appHandler.getFileStatus(singleFileRequest.getFileId());
        logger.info("Status list generated. Request: {}, response: {}", singleFileRequest, response);
        return response;
    }

    @RequestMapping(value = "invalidate", method = RequestMethod.POST)
    public void invalidateUpload(@RequestBody SingleFileRequest singleFileRequest) {
        logger.info("Got invalidation request: {}", singleFileRequest);
        // This and the pause, resume and reupload endpoints return nothing. Spring then answers
        // with an empty body on success, and exceptions from the handler propagate to the caller.
        appHandler.invalidateFile(singleFileRequest.getFileId());
        logger.info("Invalidation is done. Request: {}", singleFileRequest);
    }

    @RequestMapping(value = "pause", method = RequestMethod.POST)
    public void pauseUpload(@RequestBody SingleFileRequest singleFileRequest) {
        logger.info("Got pause request: {}", singleFileRequest);
        appHandler.pauseFile(singleFileRequest.getFileId());
        logger.info("File paused. Request: {}", singleFileRequest);
    }

    @RequestMapping(value = "resume", method = RequestMethod.POST)
    public void resumeUpload(@RequestBody SingleFileRequest singleFileRequest) {
        logger.info("Got resume request: {}", singleFileRequest);
        appHandler.resumeFile(singleFileRequest.getFileId());
        logger.info("File resumed. Request: {}", singleFileRequest);
    }

    @RequestMapping(value = "reupload", method = RequestMethod.POST)
    public void reloadFileUpload(@RequestBody SingleFileRequest singleFileRequest) {
        logger.info("Got reupload request: {}", singleFileRequest);
        appHandler.reloadFile(singleFileRequest.getFileId());
        logger.info("File start to reupload. Request: {}", singleFileRequest);
    }

    @RequestMapping(value = "upload/list", method = RequestMethod.POST)
    public List<UploadTableResponse> uploadList(HttpServletRequest httpServletRequest) {
        logger.info("Got request: {}", "upload/list");
        // No body is read; the handler builds the whole list using only the servlet request.
        final List<UploadTableResponse> response = appHandler.getUploadList(httpServletRequest);
        logger.info("File list created. response: {}", response);
        return response;
    }

    @RequestMapping(value = "dir", method = RequestMethod.POST)
    public List<DirectoryTreeResponse> directoryList(@RequestBody DirectoryRequest directoryRequest) {
        logger.info("Got request: {}", "dir");
        // The list is created before the call so that there is still something to return if the
        // handler throws.
        List<DirectoryTreeResponse> response = new ArrayList<>();
        // Any exception from getFiles is swallowed. The caller then gets an empty list and cannot
        // tell a failed lookup from an empty directory.
        try {
            response = appHandler.getFiles(directoryRequest.getBaseDir());
        } catch (Exception ignored) {
            // on failure an empty list is returned
        }
        logger.info("File dirs send. response: {}", response);
        return response;
    }
}

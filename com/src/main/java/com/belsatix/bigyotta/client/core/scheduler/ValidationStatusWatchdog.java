/*
 * Polls the cloud controller for the current user's uploads that are in VALIDATION status and
 * marks each finished one SUCCESSFUL. startUploadHandle must be called to create the single-thread
 * scheduler and begin polling, and nothing runs before that. Each pass reads the uploads from
 * UploadDao, asks for each one's validation status by its upload token, and hands the finished
 * ones to the file status handler.
 */
package com.belsatix.bigyotta.client.core.scheduler;

import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.response.ValidationStatusResponse;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValidationStatusWatchdog {

    private static final Logger logger = LoggerFactory.getLogger(ValidationStatusWatchdog.class);

    /**
     * Both values are in seconds: the first pass runs 10 seconds after start, and each later pass
     * starts 30 seconds after the previous one ends.
     */
    private static final long INITIAL_DELAY = 10;
    private static final long PERIOD = 30;

    @Autowired
    private UploadDao uploadDao;

    @Autowired
    private ApplicationSpecificParamsHandler applicationParamsHandler;

    @Autowired
    private ICloudControllerDAL cloudControllerDAL;

    @Autowired
    private IFileStatusHandler fileStatusHandler;

    private ScheduledExecutorService fileValidationStatusScheduler;


    /**
     * Each call creates another scheduler and another polling schedule, and any earlier one is not
     * shut down.
     */
    public void startUploadHandle() {
        fileValidationStatusScheduler = Executors.newScheduledThreadPool(1);
        startFileValidationStatusDaemon();
    }

    private void startFileValidationStatusDaemon() {
        // an exception would end the scheduled runs for good
        Runnable handler = () -> {
            try {
                fileValidationStatusHandler();
            } catch (Exception e) {
                logger.error("Failed to check the validation status of files", e);
            }
        };
        fileValidationStatusScheduler.scheduleWithFixedDelay(handler, INITIAL_DELAY, PERIOD, TimeUnit.SECONDS);
    }

    private void fileValidationStatusHandler() {
        logger.trace("Looking for validation files...");
        List<UploadEntity> validationFiles = uploadDao.findAll(applicationParamsHandler.getUid(), FileUploadStatus.VALIDATION);
        logger.debug("Found {} validation files", validationFiles.size());

        validationFiles.forEach(file -> {
            // An exception from one file ends this pass for the remaining files. The wrapper logs
            // it, and the next pass checks them all again.
            ValidationStatusResponse validationFileStatus = cloudControllerDAL.getValidationFileStatus(file.getUf_upload_token());
            logger.debug("File # {} {} validation status: {}", file.getUf_id(), file.getUf_name(), validationFileStatus);

            // A null or unfinished status leaves the upload in VALIDATION, so it is checked again
            // on the next pass.
            if ((validationFileStatus != null) && validationFileStatus.isFinished()) {
                fileStatusHandler.updateFileUploadStatus(FileUploadStatus.SUCCESSFUL, file.getUf_id(), "File has become available on Sequencing.com");
            }
        });
    }
}

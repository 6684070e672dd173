/*
 * Runs the client side of local file uploads: it stores and registers new uploads with the cloud
 * controller, then keeps six single-thread scheduled daemons that move each upload along.
 * Registration stores the server's BDU size, USF size and upload token on every entity of a batch.
 * The daemons then provision registered files, get hostnames for pending BDU chunks, provision
 * them, start one thread per ready USF chunk, compute and send checksums, check finished uploads
 * with the server and send heartbeats. Status events from the reactor channels update the DAOs and
 * release host locks, and these locks decide which USF can start next. Every daemon run first
 * checks for a stop request, and most also skip the run while the internet check fails.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import com.belsatix.bigyotta.client.core.beans.BduBean;
import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.client.core.beans.FileBean;
import com.belsatix.bigyotta.client.core.beans.StatusBean;
import com.belsatix.bigyotta.client.core.beans.UsfBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.constants.DialogUtils;
import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.response.BduNodesStatusResponse;
import com.belsatix.bigyotta.client.core.dal.response.RegisterLocalUploadResponse;
import com.belsatix.bigyotta.client.core.dao.BduChunksDao;
import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.dao.UserDao;
import com.belsatix.bigyotta.client.core.dao.UsfChunksDao;
import com.belsatix.bigyotta.client.core.dto.HeartBeat;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.events.ReactorEventHandler;
import com.belsatix.bigyotta.client.core.file.handlers.IFileSecurityHandler;
import com.belsatix.bigyotta.client.core.file.handlers.IFileStatusHandler;
import com.belsatix.bigyotta.client.core.file.handlers.ILocalFileTransferHandler;
import com.belsatix.bigyotta.client.core.file.handlers.ILocalFileUploadHandler;
import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.LocalFileEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.UserEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.scheduler.UploadChecksumCalculator;
import com.belsatix.bigyotta.client.core.scheduler.UploadHostAvailabilityMonitor;
import com.belsatix.bigyotta.client.core.status.FileTransferStatus;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.event.Event;
import reactor.function.Consumer;

@Service
public class LocalFileUploadHandlerImpl implements ILocalFileUploadHandler {

    /**
     * Created per instance from the runtime class, so log lines carry this class's name.
     */
    private Logger logger = LogManager.getLogger(getClass());
    /**
     * Heartbeat delay in milliseconds, used with TimeUnit.MILLISECONDS, so one heartbeat follows
     * about 30 seconds after the previous one ends.
     */
    private static final int HEART_BEAT_DELAY = 30_000;

    @Autowired
    private UploadDao uploadDao;

    @Autowired
    private BduChunksDao bduChunksDao;

    @Autowired
    private UsfChunksDao usfChunksDao;

    @Autowired
    private ApplicationSpecificParamsHandler appSpecificParamsHandler;

    @Autowired
    private ILocalFileTransferHandler fileTransferHandler;

    @Autowired
    private IFileStatusHandler fileStatusHandler;

    @Autowired
    private ReactorEventHandler reactor;

    @Autowired
    private ICloudControllerDAL cloudControllerDal;

    @Autowired
    private BduBean bduBean;

    @Autowired
    private StatusBean statusBean;

    @Autowired
    private UsfBean usfBean;

    @Autowired
    private FileBean fileBean;

    @Autowired
    private ConnectivityCheckBean connectivityCheckBean;

    @Autowired
    private UserDao userDao;

    @Autowired
    private IFileSecurityHandler fileSecurityHandler;

    @Autowired
    private UploadChecksumCalculator uploadChecksumCalculator;

    @Autowired
    private UploadHostAvailabilityMonitor uploadHostAvailabilityMonitor;

    /**
     * One single-thread scheduler per daemon, so no daemon overlaps itself, but different daemons
     * run at the same time and share the DAOs and beans.
     */
    private final ScheduledExecutorService bduHandleScheduler = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService bduHostnameRetrievalScheduler = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService usfHandleScheduler = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService uploadProvisioningScheduler = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService uploadVerificationScheduler = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService heartBeatScheduler = Executors.newScheduledThreadPool(1);

    /**
     * Volatile so a start call on another thread sees that the daemons are already scheduled.
     */
    private volatile boolean isActive = false;

    @Override
    public void startUploadHandle() {
        fileTransferHandler.setFileTransferStatus(FileTransferStatus.ACTIVE);
        subscribeListeners();
        // Clears host locks before the daemons run, so a host locked for an earlier USF does not
        // stay locked and block new USF threads.
        statusBean.clearLocks();
        if (!isActive) {
            startBduHostnameRetrievalDaemon();
            startBduHandleDaemon();
            startUsfHandleDaemon();
            startUploadHandleDaemons();
            startHeartBeatHandleDaemon();
            isActive = true;
        }
    }

    @Override
    public void stopUploadHandle() {
        fileTransferHandler.setFileTransferStatus(FileTransferStatus.REQUESTED_STOP);
        uploadChecksumCalculator.cancelAll();
    }

    @Override
    public List<UploadEntity> uploadFiles(List<UploadEntity> files) {
        return registerUploads(files, false);
    }

    @Override
    public void pauseFileUpload(long fileId) {
        fileBean.pauseFileUpload(fileId);
    }

    @Override
    public boolean isPaused(long fileId) {
        return fileStatusHandler.isPaused(fileId);
    }

    @Override
    public void resumeFileUpload(long fileId) {
        fileBean.resumeFileUpload(fileId);
    }

    @Override
    public void terminateFileUpload(long fileId) {
        fileBean.terminateFileUpload(fileId);
    }

    @Override
    public void reloadFileUpload(long fileId) {
        UploadEntity ue = fileBean.restartUpload(fileId);
        if (ue.getUf_upload_token() == null) {
            List<UploadEntity> preEntities = new ArrayList<>();
            preEntities.add(ue);
            registerUploads(preEntities, true);
        } else {
            fileStatusHandler.updateFileUploadStatus(FileUploadStatus.REGISTERED, fileId, "upload is registered already");
        }
    }

    /**
     * Shared by new uploads and reloads; a reload reads fresh entities from the DAO by id instead
     * of inserting the given ones.
     */
    private List<UploadEntity> registerUploads(List<UploadEntity> preUploadEntities, boolean isReUpload) {
        List<UploadEntity> uploadEntities = isReUpload ?
                fetchUploadEntities(preUploadEntities) : saveUploadEntities(preUploadEntities);
        // an upload that could not be stored stays failed and is not registered
        List<UploadEntity> storedEntities = uploadEntities.stream()
                .filter(ue -> ue.getUf_status() != FileUploadStatus.FAILED.ordinal()).collect(Collectors.toList());
        // Skips the server call when every entity failed, for example when all inserts threw, and
        // hands the list back unchanged.
        if (storedEntities.isEmpty()) {
            return uploadEntities;
        }
        // One request covers the whole batch, so every stored entity gets the same sizes and
        // token, or they all fail together.
        RegisterLocalUploadResponse registerUploadResponse = executeRegisterLocalFileUpload(storedEntities);
        if (isValidUploadRegistrationResponse(registerUploadResponse)) {
            updateUploads(storedEntities,
                    registerUploadResponse.getBduSize(),
                    registerUploadResponse.getUsfSize(),
                    registerUploadResponse.getUploadToken());
        } else {
            failUploads(storedEntities);
        }
        return uploadEntities;
    }

    /**
     * Speed limits, the client upload speed and the user's session id and token go with the file
     * list in a single registration request.
     */
    private RegisterLocalUploadResponse executeRegisterLocalFileUpload(List<UploadEntity> uploadEntities) {

        LocalFileEntity[] localFileEntities = uploadEntities.stream().map(LocalFileUploadHandlerImpl::toLocalFileEntity)
                .toArray(LocalFileEntity[]::new);
        long maxUploadSpeed= fileTransferHandler.getUserMaxUploadSpeed();
        long availUploadSpeed = fileTransferHandler.getUserLimitedSpeed();
        double uploadSpeed = appSpecificParamsHandler.getClientUploadSpeed();
        // The user is read from the first entity only, so every entity in the batch must belong to
        // that user; registerUploads never calls this with an empty list.
        UserEntity userEntity = userDao.findByUserId(uploadEntities.get(0).getUf_uid());
        String userSessionId = userEntity.getUr_session_id();
        String userToken = userEntity.getUr_token();
        return cloudControllerDal.registerLocalFileUpload(localFileEntities,
                availUploadSpeed, maxUploadSpeed, userSessionId, uploadSpeed, userToken);
    }

    /**
     * An insert failure does not stop the loop: the entity is marked FAILED in memory and left out
     * of registration by the filter in registerUploads.
     */
    private List<UploadEntity> saveUploadEntities(List<UploadEntity> uploadEntities) {
        for (UploadEntity entity : uploadEntities) {
            try {
                uploadDao.insert(entity);
            } catch (Exception e) {
                logger.error("Failed inserting data of file {} to cache/DB.", entity.getUf_name(), e);
                entity.setUf_status(FileUploadStatus.FAILED.ordinal());
            }
        }
        return uploadEntities;
    }

    /**
     * Reads each upload again by id, so registration uses the stored state rather than what the
     * caller passed in.
     */
    private List<UploadEntity> fetchUploadEntities(List<UploadEntity> uploadEntities) {
        return uploadEntities.stream().map(uploadEntity -> uploadDao.find(uploadEntity.getUf_id()))
                .collect(Collectors.toList());
    }

    /**
     * Fails each upload in the batch and then shows one server error dialog for the whole batch.
     */
    private void failUploads(List<UploadEntity> uploadEntities) {
        logger.error("Failed to register files. UploadFileInfoEntity is invalid: has null values. " +
                "Files that failed: {}", uploadEntities);
        for (UploadEntity ue : uploadEntities) {
            fileStatusHandler.failFileUpload(ue.getUf_id(),
                    "problems with server response. UploadFileInfoEntity has null values.");
        }
        DialogUtils.someServerErrorAlert();
    }

    /**
     * If updating one entity throws, only that upload fails; the rest still become REGISTERED.
     */
    private void updateUploads(List<UploadEntity> uploadEntities, Integer bduSize, Integer usfSize, String uploadToken) {
        for (UploadEntity ue : uploadEntities) {
            ue.setUf_bdu_size(bduSize);
            ue.setUf_usf_size(usfSize);
            ue.setUf_upload_token(uploadToken);
            try {
                uploadDao.update(ue);
                fileStatusHandler.updateFileUploadStatus(FileUploadStatus.REGISTERED, ue.getUf_id(),
                        "file registration is done");
            } catch (Exception e) {
                logger.error("Error updating status of file {}.", ue.getUf_name(), e);
                fileStatusHandler.failFileUpload(ue.getUf_id(),
                        "due problems with updating status of file in DB/cache.");
            }
        }
    }

    /**
     * A null response, or a null token, BDU size or USF size, makes the response invalid, which
     * fails the whole batch.
     */
    private static boolean isValidUploadRegistrationResponse(
            RegisterLocalUploadResponse uploadFileInfoEntity) {
        return uploadFileInfoEntity != null && uploadFileInfoEntity.getUploadToken() != null
                && uploadFileInfoEntity.getBduSize() != null
                && uploadFileInfoEntity.getUsfSize() != null;
    }

    /**
     * Only id, name, size and the ssb value go to the server; other entity fields are not sent.
     */
    private static LocalFileEntity toLocalFileEntity(UploadEntity uploadEntity) {
        LocalFileEntity localFileEntity = new LocalFileEntity();
        localFileEntity.setId(uploadEntity.getUf_id());
        localFileEntity.setName(uploadEntity.getUf_name());
        localFileEntity.setSize(uploadEntity.getUf_size());
        localFileEntity.setSsb(uploadEntity.getUf_macos_ssb());
        return localFileEntity;
    }

    /**
     * Fixed delay means the next run starts 5 seconds after the previous run ends, so a slow run
     * pushes the next one back instead of stacking runs; the first run starts at once.
     */
    private void startBduHostnameRetrievalDaemon() {
        bduHostnameRetrievalScheduler.scheduleWithFixedDelay(new BduHostNameRetrievalRunnable(), 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Starts at once and reruns 100 ms after each run; the hostname daemon also walks the pending
     * BDU chunks, on its own thread.
     */
    private void startBduHandleDaemon() {
        bduHandleScheduler.scheduleWithFixedDelay(new BduHandleRunnable(), 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts 100 ms in, after the BDU daemons, and reruns 100 ms after each run ends.
     */
    private void startUsfHandleDaemon() {
        usfHandleScheduler.scheduleWithFixedDelay(new UsfHandleRunnable(), 100, 100, TimeUnit.MILLISECONDS);
    }

    private void startUploadHandleDaemons() {
        // Provisioning runs every 100 ms after each run; verification waits 2 seconds before its
        // first run and 2 seconds between runs.
        uploadProvisioningScheduler.scheduleWithFixedDelay(new UploadProvisioningRunnable(), 100, 100, TimeUnit.MILLISECONDS);
        uploadVerificationScheduler.scheduleWithFixedDelay(new OngoingUploadVerificationRunnable(), 2000, 2000, TimeUnit.MILLISECONDS);
    }

    private void startHeartBeatHandleDaemon() {
        // First heartbeat after 1 second, then HEART_BEAT_DELAY after each run ends.
        heartBeatScheduler.scheduleWithFixedDelay(new HeartBeatHandlerRunnable(), 1000, HEART_BEAT_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Called on every start, before the lock clearing and the daemon scheduling.
     */
    private void subscribeListeners() {
        reactor.subscribe(EventChannels.FILE_STATUS_UPDATE_CHANNEL, getFileUploadStatusUpdateListener());
        reactor.subscribe(EventChannels.BDU_STATUS_UPDATE_CHANNEL, getBduStatusUpdateListener());
        reactor.subscribe(EventChannels.USF_STATUS_UPDATE_CHANNEL, getUsfStatusUpdateListener());
    }

    /**
     * Writes the incoming USF status, reads the stored row back, writes the status again only if
     * the stored one still differs, then acts on that status using the stored row.
     */
    private Consumer<Event<?>> getUsfStatusUpdateListener() {
        return event -> {
            UsfChunkEntity sourceUce = (UsfChunkEntity) event.getData();
            usfChunksDao.updateStatus(sourceUce);
            UsfChunkEntity existingUce = usfChunksDao.find(sourceUce);
            if (existingUce == null) {
                logger.warn("USF not found: {}", sourceUce);
                return;
            }
            int status = sourceUce.getUc_uf_status();
            if (existingUce.getUc_uf_status() != status) {
                existingUce.setUc_uf_status(status);
                usfChunksDao.updateStatus(existingUce);
            }
            // The status int is an index into FileUploadStatus.values(), so a value outside that
            // range throws; statuses with no case only update the DAO.
            switch (FileUploadStatus.values()[status]) {
                case FAILED:
                    usfBean.handleFailedUpload(existingUce);
                    break;
                case SUCCESSFUL:
                    usfBean.handleSuccessUpload(existingUce);
                    break;
                case SKIPPED:
                    // A skipped USF releases its host lock here; failed and successful ones go to
                    // usfBean.
                    statusBean.unlockHost(existingUce);
                    break;
            }
        };
    }

    /**
     * Same steps as the USF listener, but here the incoming entity, not the stored row, is passed
     * to bduBean.
     */
    private Consumer<Event<?>> getBduStatusUpdateListener() {
        return event -> {
            BduChunkEntity bduChunkEntity = (BduChunkEntity) event.getData();
            bduChunksDao.updateStatus(bduChunkEntity);
            BduChunkEntity existingBdu = bduChunksDao.find(bduChunkEntity.getBc_id(), bduChunkEntity.getBc_uf_id());
            if (existingBdu == null) {
                logger.warn("BDU is not found: {}", bduChunkEntity);
                return;
            }
            int status = bduChunkEntity.getBc_uf_status();
            if (existingBdu.getBc_uf_status() != status) {
                existingBdu.setBc_uf_status(status);
                bduChunksDao.updateStatus(existingBdu);
            }
            // Only FAILED and SUCCESSFUL get extra handling; any other valid status just updates
            // the DAO.
            switch (FileUploadStatus.values()[status]) {
                case FAILED:
                    bduBean.handleFailedUpload(bduChunkEntity);
                    break;
                case SUCCESSFUL:
                    bduBean.handleSuccessUpload(bduChunkEntity);
                    break;
            }
        };
    }

    private Consumer<Event<?>> getFileUploadStatusUpdateListener() {
        return event -> {
            // Only the status is taken from the event; the entity is read again by id so the
            // update at the end writes the stored fields plus that status.
            UploadEntity uploadEntity = (UploadEntity) event.getData();
            int status = uploadEntity.getUf_status();
            uploadEntity = uploadDao.find(uploadEntity.getUf_id());
            uploadEntity.setUf_status(status);
            // Every case below releases the host lock; all of them except PAUSED also cancel any
            // running checksum calculation for the upload.
            switch (FileUploadStatus.values()[status]) {
                case VALIDATION:
                // VALIDATION falls through to CANCELED, so both get the same handling.
                case CANCELED: {
                    statusBean.unlockHost(uploadEntity);
                    uploadChecksumCalculator.cancel(uploadEntity);
                    break;
                }
                case FAILED: {
                    logger.log(AppConstants.STATE_LEVEL, "File #"+uploadEntity.getUf_id()+" with name "+uploadEntity.getUf_name()+" failed to be uploaded.");
                    statusBean.unlockHost(uploadEntity);
                    uploadChecksumCalculator.cancel(uploadEntity);
                    break;
                }
                case SUCCESSFUL: {
                    logger.log(AppConstants.STATE_LEVEL, "File #"+uploadEntity.getUf_id()+" with name "+uploadEntity.getUf_name()+" successfully uploaded.");
                    // The end time is stamped on the reread entity and saved by the update below.
                    uploadEntity.setUf_end_dt(new Timestamp(System.currentTimeMillis()));
                    statusBean.unlockHost(uploadEntity);
                    uploadChecksumCalculator.cancel(uploadEntity);
                    break;
                }
                case PAUSED: {
                    uploadEntity.setUf_end_dt(new Timestamp(System.currentTimeMillis()));
                    statusBean.unlockHost(uploadEntity);
                    break;
                }
            }
            // Runs for every status, including ones with no case, so the event status is always
            // saved.
            uploadDao.update(uploadEntity);
        };
    }

    /**
     * Every 5 seconds, asks bduBean for a hostname for each pending BDU chunk, which the BDU and
     * USF daemons later rely on.
     */
    private class BduHostNameRetrievalRunnable implements Runnable {

        @Override
        public void run() {
            logger.debug("Starting BDU upload host retrieval daemon");
            try {
                if (fileTransferHandler.isStopRequested()) {
                    if (statusBean.isUploadsRunning() && !bduHostnameRetrievalScheduler.isShutdown()) {
                        return;
                    }
                    return;
                }
                // An exception from any chunk ends this run for the remaining chunks; the catch
                // keeps the task scheduled, since an uncaught exception would stop every later
                // run.
                for (BduChunkEntity bce : bduBean.getPendingBduChunks()) {
                    bduBean.acquireHostname(bce);
                }
            } catch (Exception e) {
                logger.error("Got error in BDU upload host retrieval daemon: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Provisions each pending BDU chunk that is ready, while transfers are ACTIVE and its file is
     * not paused.
     */
    private class BduHandleRunnable implements Runnable {

        @Override
        public void run() {
            logger.debug("Starting BDU handle daemon");
            try {
                if (fileTransferHandler.isStopRequested()) {
                    return;
                }
                for (BduChunkEntity bduChunk : bduBean.getPendingBduChunks()) {
                    // The transfer status is read again for each chunk, so a stop or pause during
                    // the loop skips the rest of the chunks.
                    if (!bduBean.isBduReadyForProvision(bduChunk)
                            || fileTransferHandler.getFileTransferStatus() != FileTransferStatus.ACTIVE
                            || fileStatusHandler.isPaused(bduChunk.getBc_uf_id()))
                        continue;
                    // The inner catch fails only this chunk's file and BDU, so the loop goes on
                    // with the other pending chunks.
                    try {
                        bduBean.provisionBdu(bduChunk);
                    } catch (Exception e) {
                        logger.error("Failed to provision BDU {}", bduChunk, e);
                        fileStatusHandler.failFileUpload(bduChunk.getBc_uf_id(), "failed to find BDU data");
                        fileStatusHandler.failBDU(bduChunk, "failed to find BDU data");
                    }
                }
            } catch (Exception e) {
                logger.error("Error in BDU handle daemon: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Starts one uploader thread per queued USF whose BDU is ready, whose hostname is not banned
     * and whose hosts are not locked.
     */
    private class UsfHandleRunnable implements Runnable {

        @Override
        public void run() {
            logger.debug("Starting USF handle daemon");
            try {
                if (fileTransferHandler.isStopRequested()) {
                    return;
                }
                if (!connectivityCheckBean.isInternetAlive()) {
                    return;
                }

                // Reads a fresh IN_QUEUE list on each run, so USFs queued by a reupload show up on
                // the next run.
                List<UsfChunkEntity> pendingUSFsCopy = usfChunksDao.findAll(FileUploadStatus.IN_QUEUE);
                // Sorting by file id, then BDU id, then USF id starts lower ids first; for
                // example, file 3 BDU 1 goes before file 3 BDU 2 and before file 4.
                Collections.sort(pendingUSFsCopy, Comparator.comparing(UsfChunkEntity::getUc_uf_id)
                        .thenComparing(UsfChunkEntity::getUc_bc_id)
                        .thenComparing(UsfChunkEntity::getUc_id));
                for (UsfChunkEntity uce : pendingUSFsCopy) {
                    if (fileTransferHandler.getFileTransferStatus() != FileTransferStatus.ACTIVE
                            || fileStatusHandler.isPaused(uce.getUc_uf_id())
                            || fileStatusHandler.isDeleted(uce.getUc_uf_id())) {
                        continue;
                    }
                    UploadEntity ue = uploadDao.find(uce.getUc_uf_id());
                    // USFs of uploads owned by another uid than the current one are left in the
                    // queue.
                    if (ue.getUf_uid() != appSpecificParamsHandler.getUid()) {
                        continue;
                    }
                    BduChunkEntity bce = bduChunksDao.find(uce.getUc_bc_id(), uce.getUc_uf_id());
                    if (!bduBean.isBduReadyToTransfer(bce)) {
                        continue;
                    }
                    // A failed BDU marks its USF skipped, and the USF listener releases that USF's
                    // lock on SKIPPED.
                    if (fileStatusHandler.isBduFailed(bce)) {
                        fileStatusHandler.skipUSF(uce, "BDU is failed");
                        continue;
                    }
                    // A banned host fails the BDU instead of starting a thread, so the failed-BDU
                    // check above skips its USFs when it sees the failure.
                    if (uploadHostAvailabilityMonitor.isBanned(bce.getBc_uf_hostname())) {
                        fileStatusHandler.failBDU(bce, "Upload host is banned");
                        continue;
                    }
                    // A USF starts only when neither the upload's host nor the USF's host is
                    // locked.
                    if (statusBean.isHostLocked(ue) ||
                            statusBean.isHostLocked(uce))
                        continue;

                    // Locks are taken before the thread starts, so the next check in this loop and
                    // later runs skip those hosts; the status listeners call unlockHost, and
                    // startUploadHandle clears all locks.
                    statusBean.lockHost(ue);
                    statusBean.lockHost(uce);
                    fileSecurityHandler.enableAccess(ue);
                    // Each USF gets its own unpooled thread; the daemon loop does not wait for it.
                    new Thread(new UsfUploader(ue, uce, bce, fileStatusHandler,
                            fileTransferHandler, uploadHostAvailabilityMonitor)).start();
                }
            } catch (Exception e) {
                logger.error("Error in USF handle daemon: ", e);
            }
        }
    }

    /**
     * Every 100 ms, provisions registered files, then starts checksum work for active uploads that
     * still lack one.
     */
    private class UploadProvisioningRunnable implements Runnable {
        @Override
        public void run() {
            logger.debug("Starting uploads provisioning daemon");
            try {
                if (fileTransferHandler.isStopRequested()) {
                    return;
                }
                if (!connectivityCheckBean.isInternetAlive()) {
                    return;
                }

                provision();
                supplyChecksumCalculation();

            } catch (Exception e) {
                logger.error("Error in upload provisioning daemon: {}", e.getMessage(), e);
            }
        }

        private void provision() {
            // Only uploads of the current uid with REGISTERED status are provisioned.
            uploadDao.findAll(appSpecificParamsHandler.getUid(), FileUploadStatus.REGISTERED)
                    .forEach(fileBean::provisionFile);
        }

        /**
         * Only uploads with no stored md5, not already in the calculator and not IN_QUEUE get a
         * calculation; in-progress ones go first and ones with issues last.
         */
        private void supplyChecksumCalculation() {
            fileBean.getActiveUploads(false).stream()
                    .filter(upload -> upload.getUf_md5() == null)
                    .filter(upload -> !uploadChecksumCalculator.contains(upload))
                    .filter(upload -> upload.getUf_status() != FileUploadStatus.IN_QUEUE.ordinal())
                    .sorted(Comparator.comparing(UploadEntity::getUf_status, this::compareUploadStatuses))
                    .forEachOrdered(u ->
                            uploadChecksumCalculator.calculate(u).thenApply(md5 -> {
                                logger.info("Storing upload #{} checksum {}", u.getUf_id(), md5.getFileMD5());
                                String fileMD5 = md5.getFileMD5();
                                UploadEntity upload = uploadDao.find(u.getUf_id());
                                upload.setUf_md5(fileMD5);
                                uploadDao.update(upload);
                                return upload;
                            }).thenAcceptAsync(upload -> {
                                logger.info("Sending upload #{} checksum to server", upload.getUf_id());
                                String fileName = upload.getUf_name();
                                String uploadToken = upload.getUf_upload_token();
                                String authToken = userDao.findByUserId(upload.getUf_uid()).getUr_token();
                                String md5 = upload.getUf_md5();
                                cloudControllerDal.sendUploadChecksum(fileName, uploadToken, authToken, md5);
                            }).exceptionally(e -> {
                                logger.warn("Upload #{} checksum was not calculated, stored or sent: {}", u.getUf_id(), e.toString());
                                return null;
                            }));
        }

        /**
         * Worked cases: IN_PROGRESS against any other status gives -1 and the reverse gives 1;
         * SOME_ISSUES against an ordinary status gives 1 and the reverse gives -1; two ordinary
         * statuses, or two equal ones, give 0.
         */
        private int compareUploadStatuses(int s1, int s2) {
            int inProgressStatus = FileUploadStatus.IN_PROGRESS.ordinal();
            int someIssueStatus = FileUploadStatus.SOME_ISSUES.ordinal();
            // in progress first, some issues last, the other statuses in between and equal among themselves
            if ((s1 == inProgressStatus) == (s2 == inProgressStatus) && (s1 == someIssueStatus) == (s2 == someIssueStatus)) {
                return 0;
            } else if (s1 == inProgressStatus || s2 == someIssueStatus) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Every 2 seconds, asks the server about each ongoing upload whose BDUs bduBean reports as all
     * processed, and either succeeds it or queues a reupload.
     */
    private class OngoingUploadVerificationRunnable implements Runnable {
        @Override
        public void run() {
            logger.debug("Starting ongoing uploads verification daemon");
            try {
                if (fileTransferHandler.isStopRequested()) {
                    return;
                }
                if (!connectivityCheckBean.isInternetAlive()) {
                    return;
                }

                fileBean.getOngoingUploads().stream()
                        .mapToLong(UploadEntity::getUf_id)
                        .filter(bduBean::isAllBduProcessed)
                        .forEach(this::verifyUpload);
            } catch (Exception e) {
                logger.error("Error in upload provisioning daemon: {}", e.getMessage(), e);
            }
        }

        /**
         * Uses the upload token and the owner's auth token to ask for the BDU node status; a null
         * answer fails the whole upload.
         */
        private void verifyUpload(long fileId) {
            UploadEntity ue = uploadDao.find(fileId);
            BduNodesStatusResponse bduNodesStatusResponse = cloudControllerDal.requestBDUNodesStatus(
                    ue.getUf_upload_token(), fileId, userDao.findByUserId(ue.getUf_uid()).getUr_token());
            if (bduNodesStatusResponse == null) {
                fileStatusHandler.failFileUpload(fileId,
                        "bdu status response on verifying BDU uploads appeared to be null");
                return;
            }
            List<String> needReuploadBdus = bduNodesStatusResponse.getNeedReupload();
            List<String> completedBdus = bduNodesStatusResponse.getUploadCompleted();
            // Succeeds only when the server asks for no reupload and all local BDUs have
            // succeeded; any other result marks SOME_ISSUES.
            if (needReuploadBdus.isEmpty() && fileBean.isAllBdusSucceed(fileId)) {
                logger.debug("verifyBDUUploadsThread 1: {}: true, {}", ue, completedBdus);
                fileStatusHandler.succeedFileUpload(fileId, ue + " all BDUs succeed");
            } else {
                logger.debug("verifyBDUUploadsThread 2: {}: {}, {}", ue, needReuploadBdus, completedBdus);
                logger.info("There are some BDUs that have to be re uploaded for file #{}", fileId);

                fileStatusHandler.updateFileUploadStatus(FileUploadStatus.SOME_ISSUES, fileId,
                        "some BDUs need to be re uploaded");
                // Locally failed BDU ids are collected and loaded as entities so they are
                // reuploaded along with the ones the server named.
                Set<Integer> failedBduIds = fileStatusHandler.removeFailedBdus(fileId);
                List<BduChunkEntity> failedBdus = bduChunksDao.findAllByIdsAndFileId(failedBduIds, fileId);

                // The server names BDUs by token, which are mapped to chunks of this file; using a
                // set avoids queueing the same chunk twice when both sources name it.
                Set<BduChunkEntity> bdusToReupload = bduBean.getBduChunksByFileIdAndBduTokenIn(fileId, needReuploadBdus);
                bdusToReupload.addAll(failedBdus);
                bduBean.initiateReupload(bdusToReupload);
            }
        }
    }

    /**
     * Sends the session id and the active uploads to the server; the response is only logged.
     */
    private class HeartBeatHandlerRunnable implements Runnable {

        @Override
        public void run() {
            logger.debug("Starting heart beat handler");
            try {

                if (fileTransferHandler.isStopRequested()) {
                    return;
                }
                if (!connectivityCheckBean.isInternetAlive()) {
                    return;
                }

                // The active list is read on each run, so every heartbeat reports the uploads that
                // are active at that moment.
                HeartBeat response = cloudControllerDal.sendHeartBeat(
                        appSpecificParamsHandler.getSessionID(), fileBean.getActiveUploads(false));
                logger.debug("Heart beat response: {}", response);
            } catch (Exception e) {
                logger.error("Error in heart beat handler: {}", e.getMessage(), e);
            }
        }
    }
}

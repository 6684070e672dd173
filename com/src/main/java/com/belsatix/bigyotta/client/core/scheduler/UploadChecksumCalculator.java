/*
 * Runs MD5 checksums of upload files on a pool of three threads and keeps at most one calculation
 * per upload id. calculate starts or returns the future for an upload, and the completion callback
 * unregisters it. cancel and cancelAll clear a stop flag that the reading loop checks after each
 * chunk. Two TreeMaps keyed by upload id, one of futures and one of flags, are shared between
 * callers and callback threads and are only touched while holding the one lock. The result carries
 * the lowercase hex digest and a part count derived from the upload's bdu size.
 */
package com.belsatix.bigyotta.client.core.scheduler;

import com.belsatix.bigyotta.client.core.model.FileMD5CheckSum;
import com.belsatix.bigyotta.client.core.model.UploadEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UploadChecksumCalculator {

    private static final Logger logger = LoggerFactory.getLogger(UploadChecksumCalculator.class);

    /**
     * Keys compare by uf_id only, so two UploadEntity objects with the same id share one entry
     * whatever their other fields hold.
     */
    private static final Comparator UPLOAD_COMPARATOR = Comparator.comparing(UploadEntity::getUf_id);

    private final ExecutorService executor;
    private final Map<UploadEntity, CompletableFuture<FileMD5CheckSum>> ongoingCalculations;
    private final Map<UploadEntity, AtomicBoolean> calculationStates;

    private Lock lock = new ReentrantLock();

    public UploadChecksumCalculator() {
        // At most three checksums are computed at once, and later ones wait in the pool's queue.
        executor = Executors.newFixedThreadPool(3);
        ongoingCalculations = new TreeMap<>(UPLOAD_COMPARATOR);
        calculationStates = new TreeMap<>(UPLOAD_COMPARATOR);
    }


    /**
     * Returns the registered future when one exists for this upload id, so repeated calls share
     * one calculation. Otherwise it registers a new stop flag and starts reading on the pool. The
     * returned future is the whenCompleteAsync stage, which completes only after the unregistering
     * callback has run.
     */
    public CompletableFuture<FileMD5CheckSum> calculate(UploadEntity uploadEntity) {
        // the lock guards both maps; an ended calculation, done or failed, is forgotten on another thread, so only
        // after it was put here
        lock.lock();
        try {
            return ongoingCalculations.computeIfAbsent(uploadEntity, u -> {
                logger.info("Supplying upload #{} checksum calculation", u.getUf_id());
                AtomicBoolean keepRunning = new AtomicBoolean(true);
                calculationStates.put(u, keepRunning);

                // whenCompleteAsync without an executor runs the callback on the common
                // ForkJoinPool, so the callback takes the lock on a thread other than the
                // caller's.
                return CompletableFuture.supplyAsync(new UploadChecksumSupplier(u, keepRunning), executor).whenCompleteAsync((md5, e) -> {
                    logger.info("Upload #{} checksum calculation is done", u.getUf_id());

                    lock.lock();
                    try {
                        // a canceled calculation was already removed, and another one may have been started since
                        if (calculationStates.remove(u, keepRunning)) {
                            ongoingCalculations.remove(u);
                        }
                    } finally {
                        lock.unlock();
                    }
                });
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reports true from calculate until the calculation ends or is cancelled.
     */
    public boolean contains(UploadEntity uploadEntity) {
        lock.lock();
        try {
            return ongoingCalculations.containsKey(uploadEntity);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clearing the flag makes the reading loop stop at its next chunk, because
     * CompletableFuture.cancel does not interrupt a running supplier. Returning null drops the
     * flag entry, so the later completion callback finds no matching flag and leaves both maps
     * alone. An id that is not registered does nothing.
     */
    public void cancel(UploadEntity uploadEntity) {
        lock.lock();
        try {
            calculationStates.computeIfPresent(uploadEntity, (u, running) -> {
                logger.info("Canceling upload #{} checksum calculation", u.getUf_id());
                running.set(false);
                CompletableFuture<FileMD5CheckSum> remove = ongoingCalculations.remove(u);
                if (remove != null) {
                    remove.cancel(true);
                }
                return null;
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * The lock is reentrant, so cancel can take it again while cancelAll holds it. Holding it
     * throughout keeps calculate from registering new work during the sweep.
     */
    public void cancelAll() {
        lock.lock();
        try {
            // cancel() removes entries, so iterate over a snapshot of the keys
            new ArrayList<>(calculationStates.keySet()).forEach(this::cancel);
        } catch (Exception e) {
            logger.warn("Failed to cancel uploads {} checksum calculations", calculationStates, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Captures the file, id, size and bdu size on the thread that calls calculate, while get later
     * runs on the pool.
     */
    private static class UploadChecksumSupplier implements Supplier<FileMD5CheckSum> {

        private static final int DEFAULT_CHUNK_SIZE = 8192;

        private final File file;
        private final long uploadId;
        private final long totalFileSize;
        private final long ufBduSize;
        private final AtomicBoolean keepRunning;

        public UploadChecksumSupplier(UploadEntity uploadEntity, AtomicBoolean keepRunning) {
            this.file = new File(uploadEntity.getUf_name());
            this.uploadId = uploadEntity.getUf_id();
            this.keepRunning = keepRunning;
            // totalFileSize is fixed here and used only for the part count, while the loop's total
            // is read again when get starts.
            this.totalFileSize = file.length();
            this.ufBduSize = uploadEntity.getUf_bdu_size();
        }

        @Override
        public FileMD5CheckSum get() {
            logger.info("Starting upload #{} checksum calculation", uploadId);
            MessageDigest fileDigest = getMessageDigest();

            try (InputStream inputStream = new FileInputStream(file))
            {
                byte[] buffer = new byte[DEFAULT_CHUNK_SIZE];
                int numRead;
                long total = file.length();
                long processed = 0;
                double progress = 0.0;

                // For an empty file the first read returns -1, so the loop body and its division
                // by total never run.
                while ((numRead = inputStream.read(buffer)) != -1) {
                    // The flag is checked after each read, so a cancel takes effect within one
                    // 8192-byte chunk and surfaces as an exception in the future.
                    if (!keepRunning.get()) {
                        logger.info("Upload #{} checksum calculation was interrupted", uploadId);
                        throw new InterruptedException("Upload checksum calculation was interrupted");
                    }

                    fileDigest.update(buffer, 0, numRead);
                    processed += numRead;
                    double previousProgress = progress;
                    // Progress is the whole percent done. For example, 20000 of 65536 bytes gives
                    // floor(30.5) = 30.
                    progress = Math.floor((processed * 100.0f) / total);
                    // Progress is logged only when it lands on a multiple of ten coming from a
                    // value that is not one, such as 9 to 10. A jump within one chunk from 0
                    // straight to 10, or from 10 to 20, logs nothing.
                    if ((progress % 10 == 0) && (previousProgress % 10 != 0)) {
                        logger.info("Upload #{} checksum calculation progress: {} %", uploadId, progress);
                    }
                }

                String fileMD5String = DatatypeConverter.printHexBinary(fileDigest.digest()).toLowerCase();
                logger.info("Upload #{} checksum {}", uploadId, fileMD5String);
                // The part count is totalFileSize / ufBduSize + 1 using integer division. For
                // example, 25000 with a bdu size of 10000 gives 2 + 1 = 3. A ufBduSize of 0 throws
                // ArithmeticException, which the catch below wraps.
                FileMD5CheckSum result = new FileMD5CheckSum( (int) (totalFileSize / ufBduSize + 1) );
                result.setFileMD5(fileMD5String);
                return result;
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        }

        /**
         * Every Java platform must provide MD5, so the wrapped NoSuchAlgorithmException is not
         * expected in practice.
         */
        private static MessageDigest getMessageDigest() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

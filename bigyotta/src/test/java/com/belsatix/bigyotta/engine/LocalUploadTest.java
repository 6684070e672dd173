package com.belsatix.bigyotta.engine;

import static com.belsatix.bigyotta.client.core.status.FileUploadStatus.CANCELED;
import static com.belsatix.bigyotta.client.core.status.FileUploadStatus.FAILED;
import static com.belsatix.bigyotta.client.core.status.FileUploadStatus.IN_PROGRESS;
import static com.belsatix.bigyotta.client.core.status.FileUploadStatus.PROVISIONED;
import static com.belsatix.bigyotta.client.core.status.FileUploadStatus.REGISTERED;
import static com.belsatix.bigyotta.client.core.status.FileUploadStatus.SOME_ISSUES;
import static com.belsatix.bigyotta.client.core.status.FileUploadStatus.SUCCESSFUL;
import static org.assertj.core.api.Assertions.assertThat;

import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.scheduler.UploadChecksumCalculator;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class LocalUploadTest extends EngineTest {

    @Test
    void fileOfSeveralBdusAndUsfsArrivesWholeWithItsMd5() throws Exception {
        Path file = file(300_000);
        long id = upload(file);
        assertDelivered(file, id);
        // containsExactly demands these four states in this order and nothing else, so any extra
        // state recorded for the upload fails the test.
        assertThat(statuses(id)).containsExactly(REGISTERED, PROVISIONED, IN_PROGRESS, SUCCESSFUL);
        await(30, () -> standIn.checksum(file.toString()) != null);
        // BigInteger with signum 1 reads the 16 digest bytes as positive, and %032x pads to 32 hex
        // digits, so a digest starting with byte 0x0a still prints its leading zero.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))));
        assertThat(standIn.checksum(file.toString())).isEqualToIgnoringCase(md5);
    }

    @Test
    void pauseHoldsTheTransferAndResumeFinishesIt() throws Exception {
        Path file = file(2_000_000);
        long id = upload(file);
        // Pause only once bytes have arrived, so it hits a running transfer rather than one not
        // yet started.
        await(30, () -> received(file) > 0);
        reactor.publish(EventChannels.PAUSE_UPLOAD_CHANNEL, id);
        assertThat(steady(file)).isLessThan(2_000_000);
        reactor.publish(EventChannels.RESUME_UPLOAD_CHANNEL, id);
        assertDelivered(file, id);
    }

    @Test
    void terminateEndsItCanceledAndTellsTheController() throws Exception {
        Path file = file(1_000_000);
        long id = upload(file);
        await(30, () -> received(file) > 0);
        reactor.publish(EventChannels.DELETE_FILE_UPLOAD_CHANNEL, id);
        assertThat(standIn.cancelNotices()).contains(file.toString());
        assertThat(steady(file)).isLessThan(1_000_000);
        assertThat(status(id)).isEqualTo(CANCELED);
    }

    @Test
    void terminateWhileTheChecksumRunsStoresItCanceled() throws Exception {
        // Setting the length of the empty file to 256L << 20 (268,435,456 bytes) makes it large
        // without writing data, so its checksum runs long enough for the delete to land while it
        // runs.
        Path file = dir.resolve("engine-" + UUID.randomUUID() + ".fastq");
        try (RandomAccessFile sparse = new RandomAccessFile(file.toFile(), "rw")) {
            sparse.setLength(256L << 20);
        }
        UploadEntity upload = bean(UploadDao.class).find(upload(file));
        UploadChecksumCalculator checksums = bean(UploadChecksumCalculator.class);
        // Spins until the calculator tracks this upload; 30,000,000,000 ns is the 30 s bound
        // checked on each pass.
        for (long end = System.nanoTime() + 30_000_000_000L; !checksums.contains(upload); Thread.onSpinWait()) {
            assertThat(System.nanoTime()).as("checksum started within 30 s").isLessThan(end);
        }
        reactor.publish(EventChannels.DELETE_FILE_UPLOAD_CHANNEL, upload.getUf_id());
        assertThat(status(upload.getUf_id())).isEqualTo(CANCELED);
        // Deleting must also drop the running calculation from the calculator.
        assertThat(checksums.contains(upload)).isFalse();
    }

    @Test
    void reloadSendsAnUploadThatFailedToRegisterAgain() throws Exception {
        Path file = file(300_000);
        long id;
        // The handle closes at the end of the try, before the reload, so only the first
        // registration runs while the register path is unreachable.
        try (AutoCloseable controllerDown = unreachable("/by/cc/upload/local/register")) {
            id = upload(file);
        }
        assertThat(status(id)).isEqualTo(FAILED);
        reactor.publish(EventChannels.RELOAD_FILE_UPLOAD_CHANNEL, id);
        assertDelivered(file, id);
    }

    @Test
    void bduTheControllerWantsAgainIsSentAgain() throws Exception {
        Path file = file(1_000_000);
        long id = upload(file);
        await(30, () -> received(file) >= 2 * BDU_SIZE);
        standIn.discardBdu(file.toString(), 0);
        assertDelivered(file, id);
        assertThat(statuses(id)).contains(SOME_ISSUES);
    }

    @Test
    void checksumCalculationsThatEndedOrFailedAreForgottenSoAFileMovedBackGetsItsChecksum() throws Exception {
        UploadChecksumCalculator checksums = bean(UploadChecksumCalculator.class);
        Path file = file(1000);
        Path moved = dir.resolve("engine-" + UUID.randomUUID() + ".fastq");
        // Ids -1 to -200; even n names the existing file, odd n the path that does not exist yet,
        // so about half the calculations cannot read their file.
        List<UploadEntity> uploads = LongStream.rangeClosed(1, 200).mapToObj(n -> {
            UploadEntity upload = new UploadEntity();
            upload.setUf_id(-n);
            upload.setUf_name((n % 2 == 0 ? file : moved).toString());
            upload.setUf_bdu_size(BDU_SIZE);
            return upload;
        }).collect(Collectors.toList());
        // Collecting every future before joining starts all calculations first; handle turns a
        // failure into a value, so one failed future doesn't stop the joins.
        uploads.parallelStream().map(checksums::calculate).collect(Collectors.toList())
                .forEach(calculation -> calculation.handle((md5, e) -> md5).join());
        await(10, () -> uploads.stream().noneMatch(checksums::contains));
        Files.copy(file, moved);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))));
        // Element 0 has n = 1, which is odd, so it names the moved copy; it gets its MD5 only if
        // the earlier failed calculation for that path was forgotten.
        assertThat(checksums.calculate(uploads.get(0)).get(10, TimeUnit.SECONDS).getFileMD5()).isEqualTo(md5);
    }
}

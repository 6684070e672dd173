/*
 * Builds new UploadEntity rows for queuing, one from a local file and one from a remote URL. Both
 * start IN_QUEUE with the current time and the given uid, and they differ only in name, size and
 * type.
 */
package com.belsatix.bigyotta.client.core.model.factory;

import com.belsatix.bigyotta.client.core.file.types.FileType;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.io.File;
import java.sql.Timestamp;

public class UploadEntityFactory {

    /**
     * The name is the absolute path, and the size comes from File.length(), which returns 0 for a
     * file that does not exist.
     */
    public static UploadEntity createLocalUpload(int uid, File file) {
        String path = file.getAbsolutePath();
        long fileSize = file.length();

        UploadEntity uploadEntity = new UploadEntity();
        uploadEntity.setUf_name(path);
        uploadEntity.setUf_start_dt(new Timestamp(System.currentTimeMillis()));
        // Status and type are stored as enum ordinals, so reordering the FileUploadStatus or
        // FileType constants changes what stored rows mean.
        uploadEntity.setUf_status(FileUploadStatus.IN_QUEUE.ordinal());
        uploadEntity.setUf_size(fileSize);
        uploadEntity.setUf_type(FileType.LOCAL.ordinal());
        uploadEntity.setUf_uid(uid);

        return uploadEntity;
    }

    public static UploadEntity createRemoteUpload(int uid, String fileURL) {
        UploadEntity uploadEntity = new UploadEntity();
        uploadEntity.setUf_uid(uid);
        uploadEntity.setUf_name(fileURL);
        uploadEntity.setUf_start_dt(new Timestamp(System.currentTimeMillis()));
        uploadEntity.setUf_status(FileUploadStatus.IN_QUEUE.ordinal());
        // The URL is not fetched here, so the size is the fixed 1000000 and not a measured one.
        uploadEntity.setUf_size(1000000L);
        uploadEntity.setUf_type(FileType.REMOTE.ordinal());
        return uploadEntity;
    }
}

package com.belsatix.bigyotta.client.core.file.handlers;

import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileTransferStatus;

public interface ILocalFileTransferHandler {
    void setUserLimitedSpeed(long speed);

    long getUserMaxUploadSpeed();

    long getUserLimitedSpeed();

    void preCalculateUsfHeader(String filePath, long file_id,
                               int bdu_index, int usf_index, String checkSum,
                               long usfStart, long usfSize) throws Exception;

    void handleUSF(UsfChunkEntity usfChunk, BduChunkEntity bdu, String basePath, long fileSize,
                   long trackFileSize) throws Exception;

    void setFileTransferStatus(FileTransferStatus result);

    FileTransferStatus getFileTransferStatus();

    boolean isStopRequested();

    boolean connectToBDUHost(String basePath);

    boolean isPreloadingData(int bduIndex, int usfIndex, long fileId);
}

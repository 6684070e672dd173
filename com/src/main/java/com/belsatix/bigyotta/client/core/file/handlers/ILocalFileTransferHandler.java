/*
 * Moves file data for an upload. It keeps a user-set speed limit beside a maximum speed, and
 * prepares and handles USF chunks as byte ranges of a file given by start and end positions. It
 * also connects to a BDU host by name and exposes a transfer status, a stop-requested flag and a
 * per-chunk preloading check.
 */
package com.belsatix.bigyotta.client.core.file.handlers;

import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileTransferStatus;

public interface ILocalFileTransferHandler {
    void setUserLimitedSpeed(long speed);

    long getUserMaxUploadSpeed();

    long getUserLimitedSpeed();

    void preCalculateUsfHeader(String bduUploadIdentifier, long file_id,
                               int bdu_index, int usf_index, String path,
                               long startPosition, long endPosition) throws Exception;

    void handleUSF(UsfChunkEntity usfChunk, BduChunkEntity bdu, String basePath, long startPosition,
                   long endPosition) throws Exception;

    void setFileTransferStatus(FileTransferStatus result);

    FileTransferStatus getFileTransferStatus();

    boolean isStopRequested();

    boolean connectToBDUHost(String hostname);

    boolean isPreloadingData(int bduIndex, int usfIndex, long fileId);
}

package com.belsatix.bigyotta.client.core.dal;

import com.belsatix.bigyotta.client.core.dal.response.BduNodeHostnameResponse;
import com.belsatix.bigyotta.client.core.dal.response.BduNodesStatusResponse;
import com.belsatix.bigyotta.client.core.dal.response.BduUploadResponse;
import com.belsatix.bigyotta.client.core.dal.response.RegisterLocalUploadResponse;
import com.belsatix.bigyotta.client.core.dal.response.RegisterRemoteUploadResponse;
import com.belsatix.bigyotta.client.core.dal.response.RegistrationResponse;
import com.belsatix.bigyotta.client.core.dal.response.RemoteFileUploadStatusResponse;
import com.belsatix.bigyotta.client.common.model.response.UserLoginResponse;
import com.belsatix.bigyotta.client.core.dal.response.ValidationStatusResponse;
import com.belsatix.bigyotta.client.core.dto.HeartBeat;
import com.belsatix.bigyotta.client.core.model.ExternalProvider;
import com.belsatix.bigyotta.client.core.model.LocalFileEntity;
import com.belsatix.bigyotta.client.core.model.UploadEntity;

import java.time.LocalDateTime;
import java.util.List;

public interface ICloudControllerDAL {

    BduNodeHostnameResponse requestNodeHostname(String token, String type);
    BduNodesStatusResponse requestBDUNodesStatus(String token, long uploadId, String bduFolderName);

    BduUploadResponse requestBDUUploadInfo(String token, String nodeId, String fileType,
            String fileBatch,
            List<String> fileSubBatch);

    HeartBeat sendHeartBeat(String token, List<UploadEntity> uploads);

    RegisterLocalUploadResponse registerLocalFileUpload(LocalFileEntity[] localFiles, long machineId,
                                                        long fileTypeId, String userToken, double totalErd, String destinationIndicator);

    RegisterRemoteUploadResponse registerRemoteFileUpload(long machineId, String remoteUrl,
                                                          boolean remoteFoolderFlag, long filesNumber, String fileName, double filesTotalSize, String token);

    UserLoginResponse processLogin(String userName, String password);
    void notifyCCOfFailedBDU(String token, String uploadId);
    void notifyCCOfCancelledFileUpload(String token, long uploadId, String uploadDate);

    RemoteFileUploadStatusResponse getRemoteFileUploadStatus(long machineId, String token, String uploadNumber);
    ValidationStatusResponse getValidationFileStatus(String url);
    RegistrationResponse registerUser(String token);

    RegistrationResponse resetPassword(String email);

    String initExternalLogin(ExternalProvider provider);

    UserLoginResponse performExternalLoginCallBack(String params);

    UserLoginResponse processTokenAuth(String token);
    LocalDateTime getDateOfLastLoadedLogFile(String token);
    void sendUploadChecksum(String token, String machineAlias, String nodeId, String checksum);
}

/*
 * Declares the operations the client uses against the cloud controller: login by password, token
 * or external provider, user registration and password reset, registration of local and remote
 * file uploads, node lookups, heartbeats, status queries and failure or cancellation notices. Most
 * methods take a trailing token string alongside other identifiers such as an upload token,
 * session id or file id. Callers therefore need a token or session id, normally from an earlier
 * login, before using the upload and status calls. Four methods return void and serve only as
 * notifications.
 */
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

/**
 * Each method maps to one request and returns a response object, a plain value or nothing.
 */
public interface ICloudControllerDAL {

    BduNodeHostnameResponse requestNodeHostname(String bduToken, String token);
    BduNodesStatusResponse requestBDUNodesStatus(String uploadToken, long fileId, String token);

    BduUploadResponse requestBDUUploadInfo(String filename, String uploadToken, String token,
            String fileMD5,
            List<String> bduMD5List);

    /**
     * Takes the session id and the current list of uploads, and returns a HeartBeat object instead
     * of a response wrapper.
     */
    HeartBeat sendHeartBeat(String sessionId, List<UploadEntity> uploads);

    /**
     * Accepts several local files in one call, together with the available and maximum upload
     * speed as longs and the measured client speed as a double.
     */
    RegisterLocalUploadResponse registerLocalFileUpload(LocalFileEntity[] localFiles, long availUploadSpeed,
                                                        long maxUploadSpeed, String sessionId, double clientUploadSpeed, String token);

    /**
     * The rangeSupported and size arguments describe the remote URL, so the registration carries
     * what is known about the source.
     */
    RegisterRemoteUploadResponse registerRemoteFileUpload(long fileId, String url,
                                                          boolean rangeSupported, long size, String sessionId, double clientUploadSpeed, String token);

    UserLoginResponse processLogin(String userName, String password);
    void notifyCCOfFailedBDU(String bduToken, String token);
    void notifyCCOfCancelledFileUpload(String uploadToken, long fileId, String token);

    RemoteFileUploadStatusResponse getRemoteFileUploadStatus(long fileId, String uploadToken, String token);
    ValidationStatusResponse getValidationFileStatus(String uploadToken);
    RegistrationResponse registerUser(String email);

    RegistrationResponse resetPassword(String email);

    /**
     * Returns a plain string for the chosen provider, unlike the other login methods;
     * performExternalLoginCallBack then takes a redirect URL and yields the login response.
     */
    String initExternalLogin(ExternalProvider provider);

    UserLoginResponse performExternalLoginCallBack(String redirectUrl);

    UserLoginResponse processTokenAuth(String token);
    LocalDateTime getDateOfLastLoadedLogFile(String token);
    void sendUploadChecksum(String filename, String uploadToken, String token, String fileMD5);
}

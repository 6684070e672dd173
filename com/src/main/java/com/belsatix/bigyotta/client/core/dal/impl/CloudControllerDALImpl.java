/*
 * A Spring component that calls the cloud controller. Each method builds one request object from
 * its arguments and passes it to the inherited getResponse, or to getWebViewResponse for the
 * external sign-in page. Where the call has an answer, it returns the inner data of the typed
 * answer. The class has no fields of its own, so calls share no state here and no call order is
 * enforced. The tokens each call needs come in as arguments, and this class never stores or
 * refreshes them.
 */
package com.belsatix.bigyotta.client.core.dal.impl;

import com.belsatix.bigyotta.client.common.model.request.AuthorizeRequest;
import com.belsatix.bigyotta.client.common.model.request.TokenAuthorizeRequest;
import com.belsatix.bigyotta.client.common.model.response.UserLoginResponse;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.request.BduHostFailedNotificationRequest;
import com.belsatix.bigyotta.client.core.dal.request.BduNodeHostnameRequest;
import com.belsatix.bigyotta.client.core.dal.request.BduNodesStatusRequest;
import com.belsatix.bigyotta.client.core.dal.request.BduUploadRequest;
import com.belsatix.bigyotta.client.core.dal.request.ExternalAuthRequest;
import com.belsatix.bigyotta.client.core.dal.request.FileUploadCancelledNotificationRequest;
import com.belsatix.bigyotta.client.core.dal.request.GenericRequest;
import com.belsatix.bigyotta.client.core.dal.request.RegisterLocalUploadRequest;
import com.belsatix.bigyotta.client.core.dal.request.RegisterRemoteFileUploadRequest;
import com.belsatix.bigyotta.client.core.dal.request.RemoteFileUploadStatusRequest;
import com.belsatix.bigyotta.client.core.dal.response.BduNodeHostnameResponse;
import com.belsatix.bigyotta.client.core.dal.response.BduNodesStatusResponse;
import com.belsatix.bigyotta.client.core.dal.response.BduUploadResponse;
import com.belsatix.bigyotta.client.core.dal.response.GenericResponse;
import com.belsatix.bigyotta.client.core.dal.response.RegisterLocalUploadResponse;
import com.belsatix.bigyotta.client.core.dal.response.RegisterRemoteUploadResponse;
import com.belsatix.bigyotta.client.core.dal.response.RegistrationResponse;
import com.belsatix.bigyotta.client.core.dal.response.RemoteFileUploadStatusResponse;
import com.belsatix.bigyotta.client.core.dal.response.ValidationStatusResponse;
import com.belsatix.bigyotta.client.core.dto.HeartBeat;
import com.belsatix.bigyotta.client.core.dto.UploadState;
import com.belsatix.bigyotta.client.core.model.ExternalProvider;
import com.belsatix.bigyotta.client.core.model.LocalFileEntity;
import com.belsatix.bigyotta.client.core.model.RemoteFileObjectSpecification;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Cloud controller calls. Each POSTs its request as JSON to AppConstants.CC_URL + path and reads
 * GenericResponse {errorCode (1 = failed), data}; "token" is GenericRequest's field.
 * Path: request -> data of the response
 *  /by/cc/login: AuthorizeRequest {email, password} -> UserLoginResponse {status (0 ok, 6 unavailable, other refused), uid, token, sessionID, email}
 *  /by/cc/login/token: TokenAuthorizeRequest {accessToken} -> UserLoginResponse
 *  /by/cc/login/external/{facebook|google|github}: {} -> NOT wrapped: the plain body is the URL of the sign-in page
 *  /by/cc/login/external/callback: ExternalAuthRequest {new_user, user_email, uid, token}, taken from the query of the sign-in redirect -> UserLoginResponse
 *  /by/cc/register: AuthorizeRequest {email} -> RegistrationResponse {status (0 ok), errorMessage}
 *  /by/cc/password/reset: AuthorizeRequest {email} -> RegistrationResponse
 *  /by/cc/upload/local/register: RegisterLocalUploadRequest {token (user auth), localFiles [{id, name, size, ssb}], maxUploadSpeed,
 *      availUploadSpeed, osBits, platform, byVersion, sessionID, clientUploadSpeed} -> RegisterLocalUploadResponse {uploadToken, bduSize, usfSize}
 *  /by/cc/bdu/tokens: BduUploadRequest {token (user auth), uploadToken, filename (name as registered), fileMD5, bduMD5List}
 *      -> BduUploadResponse {bduTokens: one per BDU of the file}
 *  /by/cc/bdu/hostname: BduNodeHostnameRequest {token (user auth), bduToken} -> BduNodeHostnameResponse {nodeStatus (0 = not ready), hostname}
 *  /by/cc/bdu/nodes/status: BduNodesStatusRequest {token (user auth), uploadToken, fileId}
 *      -> BduNodesStatusResponse {needReupload, uploadCompleted: lists of BDU tokens}
 *  /by/cc/bdu/failed: BduHostFailedNotificationRequest {token (user auth), bduToken} -> not read
 *  /by/cc/upload/cancel: FileUploadCancelledNotificationRequest {token (user auth), uploadToken, fileId} -> not read
 *  /by/cc/upload/checksum: BduUploadRequest {token (user auth), uploadToken, filename, fileMD5} -> not read
 *  /by/cc/heartbeat: HeartBeat {userSessionId, activeUploads [{clientUploadId, token (upload token), status, progress}]} -> HeartBeat
 *  /by/cc/upload/remote/register: RegisterRemoteFileUploadRequest {token (user auth), remoteFiles [{id, url, size, rangeSupported,
 *      sessionID, clientUploadSpeed}]} -> RegisterRemoteUploadResponse {uploadToken}
 *  /by/cc/upload/remote/status: RemoteFileUploadStatusRequest {token (user auth), uploadToken, fileId}
 *      -> RemoteFileUploadStatusResponse {PercentsCompleted, Status (Registering, ..., Finished, Failed), FailureReason, Name}
 *  /by/cc/upload/validation/status: GenericRequest {token (the upload token)} -> ValidationStatusResponse {finished}
 *  /by/cc/log/last: GenericRequest {token (the user identifier: the email)} -> String: ISO-8601 date-time of the last loaded log file
 */
@Component
public class CloudControllerDALImpl extends BasicCloudControllerDAL implements ICloudControllerDAL {

    /**
     * Asks for the host that should receive one BDU. BigYottaSpeedTester also calls this with a
     * null bduToken and the user's auth token. It treats a null answer or a nodeStatus of 0 as no
     * host, and reads the hostname only after that check.
     */
    @Override
    public BduNodeHostnameResponse requestNodeHostname(String bduToken, String token) {
        String hostname = AppConstants.CC_URL + "/by/cc/bdu/hostname";
        BduNodeHostnameRequest request = new BduNodeHostnameRequest();
        request.setToken(token);
        request.setBduToken(bduToken);
        // The empty anonymous subclass lets Gson's TypeToken keep the full generic type
        // GenericResponse<BduNodeHostnameResponse> at run time despite erasure. The same pattern
        // in every method is what lets getResponse return the inner response type, which the
        // method returns directly.
        return getResponse(request, hostname, new TypeToken<GenericResponse<BduNodeHostnameResponse>>(){}, 5, true);
    }

    /**
     * Asks for the state of one file's BDUs. The upload token names the registration and fileId
     * picks the file within it, so a registration covering several local files is queried one file
     * per call.
     */
    @Override
    public BduNodesStatusResponse requestBDUNodesStatus(String uploadToken, long fileId, String token) {
        String hostname = AppConstants.CC_URL + "/by/cc/bdu/nodes/status";
        BduNodesStatusRequest request = new BduNodesStatusRequest();
        request.setToken(token);
        request.setUploadToken(uploadToken);
        request.setFileId(fileId);
        return getResponse(request, hostname, new TypeToken<GenericResponse<BduNodesStatusResponse>>(){}, 5, true);
    }

    /**
     * Sends the whole-file MD5 together with the list of per-BDU MD5s and gets back the BDU
     * tokens. The list goes out in the order the caller gives it. sendUploadChecksum reuses the
     * same request type without this list.
     */
    @Override
    public BduUploadResponse requestBDUUploadInfo(String filename, String uploadToken, String token,
            String fileMD5,
            List<String> bduMD5List) {
        String hostname = AppConstants.CC_URL + "/by/cc/bdu/tokens";
        BduUploadRequest request = new BduUploadRequest();
        request.setToken(token);
        request.setUploadToken(uploadToken);
        request.setFilename(filename);
        request.setFileMD5(fileMD5);
        request.setBduMD5List(bduMD5List);
        return getResponse(request, hostname, new TypeToken<GenericResponse<BduUploadResponse>>(){}, 5, true);
    }

    /**
     * Unlike most calls here, the heartbeat carries only the session id and no user token. Its
     * answer is itself parsed as a HeartBeat.
     */
    @Override
    public HeartBeat sendHeartBeat(String sessionId, List<UploadEntity> uploads) {
        String hostname = AppConstants.CC_URL + "/by/cc/heartbeat";
        HeartBeat request = new HeartBeat();
        request.setUserSessionId(sessionId);
        // Each UploadEntity becomes one UploadState through its constructor, keeping list order.
        // An empty list sends no active uploads. A null list throws NullPointerException before
        // any request is made.
        request.setActiveUploads(uploads.stream().map(UploadState::new).collect(Collectors.toList()));
        return getResponse(request, hostname, new TypeToken<GenericResponse<HeartBeat>>(){}, 1, false);
    }

    /**
     * Registers a batch of local files under one upload token. The caller's array is sent as
     * given.
     */
    @Override
    public RegisterLocalUploadResponse registerLocalFileUpload(LocalFileEntity[] localFiles, long availUploadSpeed,
                                                               long maxUploadSpeed, String sessionId, double clientUploadSpeed, String token) {
        String hostname = AppConstants.CC_URL + "/by/cc/upload/local/register";
        RegisterLocalUploadRequest request = new RegisterLocalUploadRequest();
        request.setToken(token);
        request.setLocalFiles(localFiles);
        request.setAvailUploadSpeed(availUploadSpeed);
        request.setMaxUploadSpeed(maxUploadSpeed);
        // The architecture value, OS alias and client version are read here on each call rather
        // than passed in by the caller. The version comes from AppConstants.CLIENT_APP_VERSION at
        // the moment of the call.
        request.setOsBits(OsHelper.getPlatformArchitecture().getArchitectureValue());
        request.setPlatform(OsHelper.getOs().getAlias());
        request.setByVersion(AppConstants.CLIENT_APP_VERSION.get());
        request.setSessionID(sessionId);
        request.setClientUploadSpeed(clientUploadSpeed);
        return getResponse(request, hostname, new TypeToken<GenericResponse<RegisterLocalUploadResponse>>(){}, 3, true);
    }

    /**
     * Registers exactly one remote file per call.
     */
    @Override
    public RegisterRemoteUploadResponse registerRemoteFileUpload(long fileId, String url,
                                                                 boolean rangeSupported, long size, String sessionId, double clientUploadSpeed, String token) {
        String hostname = AppConstants.CC_URL + "/by/cc/upload/remote/register";
        RemoteFileObjectSpecification remoteFile = new RemoteFileObjectSpecification();
        remoteFile.setId(fileId);
        remoteFile.setUrl(url);
        remoteFile.setSize(size);
        remoteFile.setRangeSupported(rangeSupported);
        remoteFile.setSessionID(sessionId);
        remoteFile.setClientUploadSpeed(clientUploadSpeed);
        RegisterRemoteFileUploadRequest request = new RegisterRemoteFileUploadRequest();
        request.setToken(token);
        // The single file is wrapped in a one-element array. The session id and client speed
        // travel on the file entry, whereas registerLocalFileUpload puts them on the request
        // itself.
        request.setRemoteFiles(new RemoteFileObjectSpecification[] {remoteFile});
        return getResponse(request, hostname, new TypeToken<GenericResponse<RegisterRemoteUploadResponse>>(){}, 3, true);
    }

    /**
     * Password login. No token is set on this request, and the caller reads the outcome from the
     * status of the answer.
     */
    @Override
    public UserLoginResponse processLogin(String email, String password) {
        String hostname = AppConstants.CC_URL + "/by/cc/login";
        AuthorizeRequest request = new AuthorizeRequest();
        request.setEmail(email);
        request.setPassword(password);
        return getResponse(request, hostname, new TypeToken<GenericResponse<UserLoginResponse>>(){}, 3, false);
    }

    @Override
    public void notifyCCOfFailedBDU(String bduToken, String token) {
        String hostname = AppConstants.CC_URL + "/by/cc/bdu/failed";
        BduHostFailedNotificationRequest request = new BduHostFailedNotificationRequest();
        request.setToken(token);
        request.setBduToken(bduToken);
        // The answer is typed as GenericResponse<Object> because its data is never looked at, and
        // the return value of getResponse is dropped. The two other notifications below do the
        // same.
        getResponse(request, hostname, new TypeToken<GenericResponse<Object>>(){}, 5, true);
    }

    /**
     * Reports that one file of an upload was cancelled. It uses the same upload token and fileId
     * pair that requestBDUNodesStatus takes.
     */
    @Override
    public void notifyCCOfCancelledFileUpload(String uploadToken, long fileId, String token) {
        String hostname = AppConstants.CC_URL + "/by/cc/upload/cancel";
        FileUploadCancelledNotificationRequest request = new FileUploadCancelledNotificationRequest();
        request.setToken(token);
        request.setUploadToken(uploadToken);
        request.setFileId(fileId);
        getResponse(request, hostname, new TypeToken<GenericResponse<Object>>(){}, 5, true);
    }

    /**
     * Asks about a remote upload started by registerRemoteFileUpload. It needs the upload token
     * from that registration and the same fileId that was put on the file entry there.
     */
    @Override
    public RemoteFileUploadStatusResponse getRemoteFileUploadStatus(long fileId, String uploadToken, String token) {
        String hostname = AppConstants.CC_URL + "/by/cc/upload/remote/status";
        RemoteFileUploadStatusRequest request = new RemoteFileUploadStatusRequest();
        request.setToken(token);
        request.setUploadToken(uploadToken);
        request.setFileId(fileId);
        return getResponse(request, hostname, new TypeToken<GenericResponse<RemoteFileUploadStatusResponse>>(){}, 3, true);
    }

    @Override
    public ValidationStatusResponse getValidationFileStatus(String uploadToken) {
        String hostname = AppConstants.CC_URL + "/by/cc/upload/validation/status";
        GenericRequest request = new GenericRequest();
        // The upload token itself goes into the generic token field, and no user token goes with
        // this call.
        request.setToken(uploadToken);
        return getResponse(request, hostname, new TypeToken<GenericResponse<ValidationStatusResponse>>(){}, 3, true);
    }

    /**
     * Sign-up sends only the email, leaving the password field of AuthorizeRequest unset.
     * resetPassword sends the same request shape to a different path.
     */
    @Override
    public RegistrationResponse registerUser(String email) {
        String hostname = AppConstants.CC_URL + "/by/cc/register";
        AuthorizeRequest request = new AuthorizeRequest();
        request.setEmail(email);
        return getResponse(request, hostname, new TypeToken<GenericResponse<RegistrationResponse>>(){}, 3, false);
    }

    @Override
    public RegistrationResponse resetPassword(String email) {
        String hostname = AppConstants.CC_URL + "/by/cc/password/reset";
        AuthorizeRequest request = new AuthorizeRequest();
        request.setEmail(email);
        return getResponse(request, hostname, new TypeToken<GenericResponse<RegistrationResponse>>(){}, 3, false);
    }

    @Override
    public String initExternalLogin(ExternalProvider provider) {
        // The provider's description becomes the last path segment, so it has to match a provider
        // name the controller accepts. An empty Object is posted, and the answer is taken as a
        // plain string rather than a GenericResponse.
        String hostname = AppConstants.CC_URL + "/by/cc/login/external/" + provider.getDescription();
        return getWebViewResponse(new Object(), hostname, 3, false);
    }

    /**
     * Posts the parameters of the URL the external sign-in page redirected to.
     *
     * @param redirectUrl the URL the sign-in page redirected to, with new_user, user_email, uid and token as query parameters
     */
    @Override
    public UserLoginResponse performExternalLoginCallBack(String redirectUrl) {
        String hostname = AppConstants.CC_URL + "/by/cc/login/external/callback";
        ExternalAuthRequest request = new ExternalAuthRequest();
        // The raw query is split on & and = before each piece is decoded, so an encoded %26 or %3D
        // inside a value stays part of that value. URI.create throws IllegalArgumentException for
        // a malformed URL. getRawQuery returns null when the URL has no query, and split then
        // throws NullPointerException.
        for (String parameter : URI.create(redirectUrl).getRawQuery().split("&")) {
            // Only the first = separates name from value. For example, token=x%3Dy and token=x=y
            // both give name token and value x=y. A piece without = becomes a name with an empty
            // value. URLDecoder also turns + into a space.
            int separator = parameter.indexOf('=');
            String name = URLDecoder.decode(separator < 0 ? parameter : parameter.substring(0, separator), StandardCharsets.UTF_8);
            String value = separator < 0 ? "" : URLDecoder.decode(parameter.substring(separator + 1), StandardCharsets.UTF_8);
            // Unknown names are skipped. A repeated name overwrites the earlier value, so the last
            // occurrence wins. A field whose parameter is absent stays unset on the request.
            switch (name) {
                case "new_user":
                    request.setNewUser(value);
                    break;
                case "user_email":
                    request.setUserEmail(value);
                    break;
                case "uid":
                    request.setUserUuid(value);
                    break;
                case "token":
                    request.setToken(value);
                    break;
                default:
                    break;
            }
        }
        return getResponse(request, hostname, new TypeToken<GenericResponse<UserLoginResponse>>(){}, 3, false);
    }

    /**
     * Signs in with a previously issued access token, which goes into the accessToken field. The
     * generic token field is not set here.
     */
    @Override
    public UserLoginResponse processTokenAuth(String accessToken) {
        String hostname = AppConstants.CC_URL + "/by/cc/login/token";
        TokenAuthorizeRequest request = new TokenAuthorizeRequest();
        request.setAccessToken(accessToken);
        return getResponse(request, hostname, new TypeToken<GenericResponse<UserLoginResponse>>(){}, 3, false);
    }

    @Override
    public LocalDateTime getDateOfLastLoadedLogFile(String userIdentifier) {
        String hostname = AppConstants.CC_URL + "/by/cc/log/last";
        GenericRequest request = new GenericRequest();
        // The user identifier is sent in the generic token field.
        request.setToken(userIdentifier);
        String date = getResponse(request, hostname, new TypeToken<GenericResponse<String>>(){}, 3, false);
        // A null data value yields null. Anything else is parsed with the ISO local date-time
        // format, so a string carrying an offset or zone, or any other layout, throws
        // DateTimeParseException.
        return date == null ? null : LocalDateTime.parse(date);
    }

    /**
     * Reuses BduUploadRequest from requestBDUUploadInfo but leaves bduMD5List unset, so only the
     * whole-file MD5 is sent. The answer is discarded, like the other notifications.
     */
    @Override
    public void sendUploadChecksum(String filename, String uploadToken, String token, String fileMD5) {
        String hostname = AppConstants.CC_URL + "/by/cc/upload/checksum";
        BduUploadRequest request = new BduUploadRequest();
        request.setToken(token);
        request.setUploadToken(uploadToken);
        request.setFilename(filename);
        request.setFileMD5(fileMD5);
        getResponse(request, hostname, new TypeToken<GenericResponse<Object>>(){}, 5, true);
    }
}

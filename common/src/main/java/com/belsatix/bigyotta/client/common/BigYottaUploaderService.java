/*
 * Sends every call to the upload server as a JSON POST through one private helper,
 * getRESTResponse, and returns the decoded body. Each public method joins the root URI from
 * RestServiceConstants with its own relative path and picks a response type. Each method also
 * decides whether an x-session header goes along: only the two create methods and uploadsList pass
 * a session id, and the rest send none. Connection failures and 4xx replies come back as a plain
 * RuntimeException with a short message, so callers catch that rather than Spring's client
 * exception types.
 */
package com.belsatix.bigyotta.client.common;

import com.belsatix.bigyotta.client.common.constants.RestServiceConstants;
import com.belsatix.bigyotta.client.common.model.request.AuthorizeRequest;
import com.belsatix.bigyotta.client.common.model.request.CreateUploadRequest;
import com.belsatix.bigyotta.client.common.model.request.DirectoryRequest;
import com.belsatix.bigyotta.client.common.model.request.SingleFileRequest;
import com.belsatix.bigyotta.client.common.model.request.TokenAuthorizeRequest;
import com.belsatix.bigyotta.client.common.model.response.ApplicationUpdateInfoResponse;
import com.belsatix.bigyotta.client.common.model.response.DirectoryTreeResponse;
import com.belsatix.bigyotta.client.common.model.response.UploadTableResponse;
import com.belsatix.bigyotta.client.common.model.response.UserLoginResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Component
public class BigYottaUploaderService {

  @Autowired
  RestServiceConstants restServiceConstants;

  public UserLoginResponse authenticate(final AuthorizeRequest authorization) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.LOGIN_URI;
    // The anonymous subclass keeps the full generic type at runtime, so RestTemplate can decode
    // the JSON into it; this matters most where the type is a List.
    ParameterizedTypeReference<UserLoginResponse> loginResponseType = new ParameterizedTypeReference<UserLoginResponse>() {};
    // getBody returns null when the server sends no body, so callers may get null here.
    return getRESTResponse(url, authorization, loginResponseType, null).getBody();
  }

  public UserLoginResponse tokenAuthenticate(final TokenAuthorizeRequest tokenRequest) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.TOKEN_AUTH_URI;
    ParameterizedTypeReference<UserLoginResponse> loginResponseType = new ParameterizedTypeReference<UserLoginResponse>() {};
    return getRESTResponse(url, tokenRequest, loginResponseType, null).getBody();
  }

  /**
   * The session id travels as the x-session header, and the result is whatever list of strings the
   * server returns.
   */
  public List<String> createLocalUpload(final CreateUploadRequest createUploadRequest, final String sessionId) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.CREATE_LOCAL_URI;
    ParameterizedTypeReference<List<String>> responseType = new ParameterizedTypeReference<List<String>>() {};
    return getRESTResponse(url, createUploadRequest, responseType, sessionId).getBody();
  }

  public List<String> createRemoteUpload(final CreateUploadRequest createUploadRequest, final String sessionId) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.CREATE_REMOTE_URI;
    ParameterizedTypeReference<List<String>> responseType = new ParameterizedTypeReference<List<String>>() {};
    return getRESTResponse(url, createUploadRequest, responseType, sessionId).getBody();
  }

  public UploadTableResponse getUploadStatus(final SingleFileRequest uploadId) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.STATUS_URI;
    ParameterizedTypeReference<UploadTableResponse> responseType = new ParameterizedTypeReference<UploadTableResponse>() {};
    return getRESTResponse(url, uploadId, responseType, null).getBody();
  }

  public void invalidateUpload(final SingleFileRequest uploadId) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.INVALIDATE_URI;
    // With a Void response type the body is ignored; only a failure, turned into a
    // RuntimeException by the helper, reaches the caller.
    ParameterizedTypeReference<Void> responseType = new ParameterizedTypeReference<Void>() {};
    getRESTResponse(url, uploadId, responseType, null);
  }

  public void pauseUpload(final SingleFileRequest uploadId) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.PAUSE_URI;
    ParameterizedTypeReference<Void> responseType = new ParameterizedTypeReference<Void>() {};
    getRESTResponse(url, uploadId, responseType, null);
  }

  public void resumeUpload(final SingleFileRequest uploadId) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.RESUME_URI;
    ParameterizedTypeReference<Void> responseType = new ParameterizedTypeReference<Void>() {};
    getRESTResponse(url, uploadId, responseType, null);
  }

  public void reloadFileUpload(final SingleFileRequest uploadId) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.REUPLOAD_URI;
    ParameterizedTypeReference<Void> responseType = new ParameterizedTypeReference<Void>() {};
    getRESTResponse(url, uploadId, responseType, null);
  }

  public List<UploadTableResponse> uploadsList(final String sessionId) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.UPLOAD_LIST_URI;
    ParameterizedTypeReference<List<UploadTableResponse>> responseType = new ParameterizedTypeReference<List<UploadTableResponse>>() {};
    // No request body is sent, only the session header, so HttpEntity carries a null body.
    return getRESTResponse(url, null, responseType, sessionId).getBody();
  }

  public List<DirectoryTreeResponse> directoryList(final DirectoryRequest directoryRequest) {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.DIR_URI;
    ParameterizedTypeReference<List<DirectoryTreeResponse>> responseType = new ParameterizedTypeReference<List<DirectoryTreeResponse>>() {};
    return getRESTResponse(url, directoryRequest, responseType, null).getBody();
  }

  public ApplicationUpdateInfoResponse checkUpdates() {
    String url = restServiceConstants.REST_SERVICE_ROOT_URI + RestServiceConstants.CHECK_UPDATES_URI;
    ParameterizedTypeReference<ApplicationUpdateInfoResponse> responseType = new ParameterizedTypeReference<ApplicationUpdateInfoResponse>() {};
    // Sends neither a body nor a session header.
    return getRESTResponse(url, null, responseType, null).getBody();
  }

  /**
   * A new RestTemplate is built on every call, so no client state is shared between requests. P is
   * the request body type and R the type the JSON reply is decoded into.
   */
  private <R, P> ResponseEntity<R> getRESTResponse(String url, P request, ParameterizedTypeReference<R> responseTypeReference, String sessionId) {
    RestTemplate restTemplate = new RestTemplate();

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    // A null session id leaves the header out entirely rather than sending it empty.
    if (sessionId != null)
      headers.add("x-session", sessionId);

    HttpEntity<P> requestEntity = new HttpEntity<>(request, headers);
    try {
    // Every endpoint is called with POST, including the status, list and update-check calls.
    return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
        responseTypeReference);
    } catch (HttpClientErrorException e) {
      if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
        throw new RuntimeException("Unauthorized exception.");
      } else {
        throw new RuntimeException("Server is unavailable");
      }
    } catch (ResourceAccessException e) {
      throw new RuntimeException("Server is unavailable. Check if Big Yotta server is started.");
    }
  }

}

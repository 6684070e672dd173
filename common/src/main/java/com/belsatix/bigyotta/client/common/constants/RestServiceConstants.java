/*
 * Holds the relative endpoint paths used by the uploader service and builds the server root URI
 * from protocol, host and port settings. If these settings are absent they default to http,
 * localhost and 9001.
 */
package com.belsatix.bigyotta.client.common.constants;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RestServiceConstants {

  public static final String LOGIN_URI = "login";
  public static final String CREATE_LOCAL_URI = "create/local";
  public static final String CREATE_REMOTE_URI = "create/remote";
  public static final String STATUS_URI = "status";
  public static final String INVALIDATE_URI = "invalidate";
  public static final String PAUSE_URI = "pause";
  public static final String RESUME_URI = "resume";
  public static final String REUPLOAD_URI = "reupload";
  public static final String UPLOAD_LIST_URI = "upload/list";
  public static final String DIR_URI = "dir";
  public static final String CHECK_UPDATES_URI = "checkUpdates";
  public static final String TOKEN_AUTH_URI = "tokenAuth";

  @Value("${rest.api.protocol:http}")
  public String REST_PROTOCOL;

  @Value("${rest.api.host:localhost}")
  public String REST_HOST;

  @Value("${rest.api.port:9001}")
  public String REST_PORT;

  public String REST_SERVICE_ROOT_URI;

  @PostConstruct
  private void setRestServiceRootUri() {
    // Ends in a slash because the relative paths above have no leading slash, so root plus "login"
    // forms a full URL.
    REST_SERVICE_ROOT_URI = REST_PROTOCOL + "://" + REST_HOST + ":" + REST_PORT + "/";
  }

}

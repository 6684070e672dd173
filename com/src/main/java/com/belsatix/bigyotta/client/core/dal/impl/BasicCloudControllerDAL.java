/*
 * Base for the cloud controller data-access classes. A request object is serialized to JSON and
 * posted to a URL through InternetHelperUtil, using the injected connectivity bean. getResponse
 * unwraps a GenericResponse envelope into its data payload. The result is null whenever the body
 * is missing, cannot be parsed, is empty, carries error code 1 or has no data. getWebViewResponse
 * skips the envelope and hands back the raw body text.
 */
package com.belsatix.bigyotta.client.core.dal.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.client.core.dal.response.GenericResponse;
import com.belsatix.bigyotta.client.core.utils.InternetHelperUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BasicCloudControllerDAL {

    /**
     * Injected by Spring and passed on every call so the HTTP helper can consult connectivity
     * state; it is null if the subclass is built outside the container.
     */
    @Autowired
    private ConnectivityCheckBean connectivityCheckBean;

    private Logger logger = LogManager.getLogger(getClass());
    private Gson gson = new Gson();

    /**
     * The retries and waitForConnection values are passed unchanged to the HTTP helper. Callers
     * give a TypeToken for the full envelope type so that Gson can rebuild the generic T at
     * runtime despite erasure.
     */
    protected <T, N> T getResponse(N request, String hostname, TypeToken<GenericResponse<T>> responseType, int retries, boolean waitForConnection){
        String jsonRequest = gson.toJson(request);
        String jsonResponse = InternetHelperUtil.makeJsonPostRequest(connectivityCheckBean, hostname, jsonRequest, retries, waitForConnection);
        return parseResponse(hostname,responseType,jsonRequest, jsonResponse);
    }

    /**
     * Each failure is logged with the request JSON and target URL and turned into null, so callers
     * cannot tell a transport failure from an application error.
     */
    private <T> T parseResponse(String hostname, TypeToken<GenericResponse<T>> responseType,
                                String jsonRequest, String jsonResponse){
        if (jsonResponse == null) {
            logger.warn("Bad response from CC: null response from server got on " + jsonRequest + " from " + hostname);
            return null;
        }
        GenericResponse<T> genericResponse = null;
        try {
            genericResponse = gson.fromJson(jsonResponse, responseType.getType());
        } catch (Exception e){
            logger.warn("Bad response from CC: error parsing response from server. Response=" + jsonResponse + " got on " + jsonRequest + " from " + hostname);
            return null;
        }
        if (genericResponse == null){
            logger.warn("Bad response from CC: generic response is null on request=" + jsonRequest + " sent to " + hostname);
            return null;
        }
        // Only error code 1 is treated as failure here; any other code falls through and the data
        // is returned if present.
        if (genericResponse.getErrorCode() == 1){
            logger.warn("Bad response from CC: error code=1 on request=" + jsonRequest + " sent to " + hostname);
            return null;
        }
        T response = genericResponse.getData();
        // A missing payload is logged at debug rather than warn, since an empty data field may be
        // normal for some calls.
        if (response == null){
            logger.debug("Bad response from CC: response is null on request=" + jsonRequest + " sent to " + hostname);
            return null;
        }
        return response;
    }

    /**
     * Returns the body exactly as received, with no envelope parsing, for callers that need the
     * raw response text.
     */
    protected <N> String getWebViewResponse(N request, String hostname, int retries, boolean waitForConnection){
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(request);
        String response = InternetHelperUtil.makeJsonPostRequest(connectivityCheckBean, hostname, jsonRequest, retries, waitForConnection);

        if (response == null) {
            logger.warn("Bad response from CC: null response from server got on " + jsonRequest + " from " + hostname);
            return null;
        }

        return response;
    }
}

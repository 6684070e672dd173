/*
 * Spring component implementing the client-level cloud controller calls on top of the envelope
 * handling inherited from BasicCloudControllerDAL. Each method builds a full URL from
 * AppConstants.CC_URL plus a path and posts a request. It then returns the unwrapped data, or null
 * under the base class failure rules. Neither call waits for connectivity.
 */
package com.belsatix.bigyotta.client.core.dal.impl;

import com.google.gson.reflect.TypeToken;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.dal.IClientCloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.request.ApplicationUpdateInfoRequest;
import com.belsatix.bigyotta.client.common.model.response.ApplicationUpdateInfoResponse;
import com.belsatix.bigyotta.client.core.dal.response.ClientJoinNotificationResponse;
import com.belsatix.bigyotta.client.core.dal.response.GenericResponse;
import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.model.OperatingSystemArchitecture;

import org.springframework.stereotype.Component;

@Component
public class ClientCloudControllerDALImpl extends BasicCloudControllerDAL implements IClientCloudControllerDAL {

    /**
     * Sends new Object(), which Gson serializes as an empty JSON object, because the join request
     * carries no fields.
     */
    @Override
    public ClientJoinNotificationResponse requestBasicApplicationParams() {
        String hostname = AppConstants.CC_URL + "/by/cc/join/client";
        /**
         * Client notifies cloud controller of its existence. Cloud controller sends to client basic
         * settings.
         */
        return getResponse(new Object(), hostname, new TypeToken<GenericResponse<ClientJoinNotificationResponse>>(){}, 3, false);
    }

    /**
     * The platform enums are converted to their wire values before sending: the OS is sent by
     * alias and the architecture by its architecture value. A null enum argument would throw here
     * before any request is made.
     */
    @Override
    public ApplicationUpdateInfoResponse getApplicationUpdateInfo(String clientVersion, OperatingSystem operationalSystem,
                                                                  OperatingSystemArchitecture architecture){

        String hostname = AppConstants.CC_URL + "/by/cc/version";
        ApplicationUpdateInfoRequest request = new ApplicationUpdateInfoRequest();
        request.setVersion(clientVersion);
        request.setArch(architecture.getArchitectureValue());
        request.setOs(operationalSystem.getAlias());
        // Uses 10 retries, more than the join call's 3.
        return getResponse(request, hostname, new TypeToken<GenericResponse<ApplicationUpdateInfoResponse>>(){}, 10, false);
    }
}

/*
 * Declares the client-level requests to the cloud controller: fetching basic application
 * parameters and asking for update information for a given version, operating system and
 * architecture.
 */
package com.belsatix.bigyotta.client.core.dal;

import com.belsatix.bigyotta.client.common.model.response.ApplicationUpdateInfoResponse;
import com.belsatix.bigyotta.client.core.dal.response.ClientJoinNotificationResponse;
import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.model.OperatingSystemArchitecture;

public interface IClientCloudControllerDAL {
    ClientJoinNotificationResponse requestBasicApplicationParams();

    /**
     * Callers pass the running version plus the platform enums so that the answer can be specific
     * to that client build.
     */
    ApplicationUpdateInfoResponse getApplicationUpdateInfo(String clientVersion, OperatingSystem operationalSystem,
                                                           OperatingSystemArchitecture architecture );
}

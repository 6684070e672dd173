/*
 * Request body that registers remote files for upload. It adds an array of file specifications to
 * GenericRequest under the key remoteFiles.
 */
package com.belsatix.bigyotta.client.core.dal.request;

import com.google.gson.annotations.SerializedName;
import com.belsatix.bigyotta.client.core.model.RemoteFileObjectSpecification;

public class RegisterRemoteFileUploadRequest extends GenericRequest {
    @SerializedName("remoteFiles")
    private RemoteFileObjectSpecification[] remoteFiles;

    public RemoteFileObjectSpecification[] getRemoteFiles() {
        return remoteFiles;
    }

    /**
     * The array reference is stored as given, without copying.
     */
    public void setRemoteFiles(RemoteFileObjectSpecification[] remoteFiles) {
        this.remoteFiles = remoteFiles;
    }
}

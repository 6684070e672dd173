/*
 * Grants the application access to the file behind an upload entity.
 */
package com.belsatix.bigyotta.client.core.file.handlers;

import com.belsatix.bigyotta.client.core.model.UploadEntity;

public interface IFileSecurityHandler {

    void enableAccess(UploadEntity ue);

}

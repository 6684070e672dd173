/*
 * A plain set of five transfer states, with no data or behaviour attached.
 */
package com.belsatix.bigyotta.client.core.status;

public enum FileTransferStatus {
    ACTIVE, INACTIVE, SPEED_TESTING, REQUESTED_STOP, STOPPED
}

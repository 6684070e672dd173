package com.belsatix.bigyotta.client.core.status;

/**
 * Status of a file upload, of its BDUs and of its USFs.
 * Stored in the database by ordinal: append new statuses at the end only.
 */
public enum FileUploadStatus {

    IN_QUEUE("In queue"),
    REGISTERED("Registered"),
    PROVISIONED("Provisioned"),
    IN_PROGRESS("In progress"),
    PAUSED("Paused"),
    SOME_ISSUES("Some issues"),
    VALIDATION("Validating"),
    SUCCESSFUL("Successful"),
    FAILED("Failed"),
    CANCELED("Canceled"),
    SKIPPED("Skipped");

    /**
     * Changing this text leaves name() and ordinal() untouched, so stored values stay valid.
     */
    private final String desc;

    FileUploadStatus(String desc) {
        this.desc = desc;
    }

    public String getDescription() {
        return desc;
    }
}

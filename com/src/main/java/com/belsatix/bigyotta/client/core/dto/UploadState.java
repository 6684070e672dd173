/*
 * Bean describing one upload by its id, token, status and progress fraction; it can be built empty
 * for setters, or filled in one step from an UploadEntity through the second constructor.
 */
package com.belsatix.bigyotta.client.core.dto;

import com.belsatix.bigyotta.client.core.model.UploadEntity;

public class UploadState {
    private Long clientUploadId;
    private String token;
    private Integer status;
    private Double progress;

    public UploadState() {
    }

    /**
     * Copies the entity's id, token and status, and computes progress as a fraction of bytes
     * transferred over size; the cast applies to the numerator, so the division is floating-point,
     * e.g. 512 of 1024 bytes gives 0.5.
     */
    public UploadState(UploadEntity uploadEntity) {
        this.clientUploadId = uploadEntity.getUf_id();
        this.token = uploadEntity.getUf_upload_token();
        this.status = uploadEntity.getUf_status();
        this.progress = (double)uploadEntity.getUf_bytes_transfered()/uploadEntity.getUf_size();
    }

    public Long getClientUploadId() {
        return clientUploadId;
    }

    public void setClientUploadId(Long clientUploadId) {
        this.clientUploadId = clientUploadId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Double getProgress() {
        return progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "UploadState{" +
                "clientUploadId=" + clientUploadId +
                ", token='" + token + '\'' +
                ", status=" + status +
                ", progress=" + progress +
                '}';
    }
}

/*
 * Parameters for resuming a paused upload. TransferManager.resumeUpload applies the listener and
 * the optional content type to the saved request before restarting it.
 */
package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.UiProgressListener;
import com.yy.yycloud.bs2.transfer.PersistableUpload;

/**
 * 继续一个暂停的上传
 */
public class ResumeUploadRequest {
    private PersistableUpload persistableUpload;
    /**
     * This is always copied onto the saved request on resume, even when null.
     */
    private UiProgressListener progressListener;
    /**
     * Null keeps the content type the saved request already has; resumeUpload overwrites it only
     * when this is set.
     */
    private String contentType;

    public ResumeUploadRequest withPersistableUpload(PersistableUpload persistableUpload) {
        this.persistableUpload = persistableUpload;
        return this;
    }

    public ResumeUploadRequest withProgressListener(UiProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public PersistableUpload getPersistableUpload() {
        return persistableUpload;
    }

    public UiProgressListener getProgressListener() {
        return progressListener;
    }

    public String getContentType() {
        return contentType;
    }
}

/*
 * Immutable result of a finished upload, holding the URL built for its bucket and key.
 */
package com.yy.yycloud.bs2.transfer.model;

/**
 * 上传结果
 */
public class UploadResult {
    private final String downloadUrl;

    public UploadResult(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}

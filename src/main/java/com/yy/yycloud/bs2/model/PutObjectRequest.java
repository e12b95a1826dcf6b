/*
 * Mutable, builder-style description of one multipart upload: its destination, the stream to read,
 * the bytes per part, the expected total size and the event listener. PersistableUpload keeps this
 * same object, so the stream position carries over when an upload is resumed.
 */
package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.UiProgressListener;

import java.io.InputStream;

/**
 * 分片上传请求
 */
public class PutObjectRequest {
    private String bucketName;
    private String keyName;
    private InputStream input;
    /**
     * Upload casts this to int for each read and multiplies it by the part count to skip or
     * measure data already uploaded.
     */
    private long blockSize;
    /**
     * The expected total is used only for progress; the number of parts depends on how many bytes
     * the stream yields.
     */
    private long size;
    /**
     * Upload calls this listener for every event without a null check, so it must be set before
     * uploading.
     */
    private UiProgressListener progressListener;
    /**
     * Null sends the completing request without a media type.
     */
    private String contentType;

    public PutObjectRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    public PutObjectRequest withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    public PutObjectRequest withInput(InputStream input) {
        this.input = input;
        return this;
    }

    public PutObjectRequest withBlockSize(long blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public PutObjectRequest withSize(long size) {
        this.size = size;
        return this;
    }

    public PutObjectRequest withProgressListener(UiProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKeyName() {
        return keyName;
    }

    public InputStream getInput() {
        return input;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public long getSize() {
        return size;
    }

    public UiProgressListener getProgressListener() {
        return progressListener;
    }

    public String getContentType() {
        return contentType;
    }
}

/*
 * Receives a new upload's server-assigned id before its first part is sent.
 */
package com.yy.yycloud.bs2.transfer;

/**
 * 新上传id的回调，在上传线程上调用
 */
public interface IUploadIdCallBack {
    void onCall(String uploadId);
}

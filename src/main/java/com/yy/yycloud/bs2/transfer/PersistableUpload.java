/*
 * Snapshot that lets TransferManager.resumeUpload restart a cancelled upload. It keeps the live
 * request object itself, not a copy, together with the id and the part count.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.model.PutObjectRequest;

/**
 * 暂停的上传：请求（其输入流停在已上传的分片之后）、上传id和已上传的分片数
 */
public class PersistableUpload implements PersistableTransfer {
    final PutObjectRequest request;
    final String uploadId;
    final int partCount;

    PersistableUpload(PutObjectRequest request, String uploadId, int partCount) {
        this.request = request;
        this.uploadId = uploadId;
        this.partCount = partCount;
    }
}

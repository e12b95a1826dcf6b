/*
 * Upload fires the started event first, one part-completed event per uploaded block, then
 * completed or failed unless it is cancelled.
 */
package com.yy.yycloud.bs2.event;

/**
 * 传输事件类型
 */
public enum ProgressEventType {
    TRANSFER_STARTED_EVENT,
    // 一个分片已上传
    TRANSFER_PART_COMPLETED_EVENT,
    TRANSFER_COMPLETED_EVENT,
    TRANSFER_FAILED_EVENT
}

/*
 * Receives upload events and saved transfer state. Upload calls HandleProgressChanged directly, so
 * a slow handler delays the upload.
 */
package com.yy.yycloud.bs2.event;

import com.yy.yycloud.bs2.transfer.PersistableTransfer;

/**
 * 传输事件回调，在传输线程上调用
 */
public interface UiProgressListener {
    void HandleProgressChanged(ProgressEvent progressEvent);

    void HandlePersistableTransfer(PersistableTransfer persistableTransfer);
}

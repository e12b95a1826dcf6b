/*
 * Runs one multipart upload on its own thread. It gets or looks up the upload id, streams the
 * input in parts with one PUT each, then sends a completing POST and publishes the download URL as
 * the result. Other threads read getProgress, block in waitForUploadResult or call cancel. cancel
 * sets a volatile flag and joins the thread, so the snapshot's part count includes the PUT that
 * was in flight. Events go to the request's listener synchronously on the upload thread.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2Factory;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.model.PutObjectRequest;
import com.yy.yycloud.bs2.transfer.model.UploadResult;
import com.yy.yycloud.bs2.utility.Logger;
import com.yy.yycloud.bs2.utility.Utility;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 一个分片上传，在自己的线程上运行
 */
public class Upload implements Runnable {
    /**
     * Zero-length body shared by the POST requests that start and complete an upload.
     */
    private static final byte[] EMPTY = new byte[0];
    private static Logger log = Logger.getLogger(Upload.class);

    private final TransferManager m_manager;
    private final PutObjectRequest m_request;
    private final IUploadIdCallBack m_callBack;
    private final TransferProgress m_progress;
    /**
     * The thread is created with the object but started by TransferManager; it runs this object's
     * run method.
     */
    final Thread m_thread = new Thread(this);
    private volatile String m_upload_id;
    // 服务端已有的分片数，-1 表示要向服务端查询
    private volatile int m_part_count;
    private volatile boolean m_cancelled;
    /**
     * Guarded by this object's monitor; it stays null when the upload fails or is cancelled.
     */
    private UploadResult m_result;

    Upload(TransferManager manager, PutObjectRequest request, String uploadId, int partCount, IUploadIdCallBack callBack) {
        m_manager = manager;
        m_request = request;
        m_upload_id = uploadId;
        m_part_count = partCount;
        m_callBack = callBack;
        m_progress = new TransferProgress(request.getSize());
    }

    public TransferProgress getProgress() {
        return m_progress;
    }

    /**
     * 等待上传结果，完成事件发出前结果已设置
     */
    public synchronized UploadResult waitForUploadResult() throws InterruptedException {
        // The loop checks again after each wakeup, because run calls notifyAll right after setting
        // the result.
        while (m_result == null) {
            wait();
        }
        return m_result;
    }

    /**
     * 在当前分片上传完后停止，并等待上传线程结束
     *
     * @return 继续上传所需的状态，还没有上传id时为null
     */
    public PersistableUpload cancel() {
        m_cancelled = true;
        try {
            // Joining waits for the current PUT to finish. An interrupt ends the wait early and
            // restores the interrupt flag.
            m_thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The snapshot keeps the same request, whose stream sits just past the last uploaded
        // block.
        return m_upload_id == null ? null : new PersistableUpload(m_request, m_upload_id, m_part_count);
    }

    @Override
    public void run() {
        fire(ProgressEventType.TRANSFER_STARTED_EVENT);
        try {
            // There are three entry cases. A null id starts a new upload and reports its id. An id
            // with -1 parts asks the server. An id with a known count, from resumeUpload, goes
            // straight on because the stream already sits after those parts.
            if (m_upload_id == null) {
                m_upload_id = m_manager.execute("POST", m_request, "?uploads", RequestBody.create(null, EMPTY));
                m_part_count = 0;
                // The callback is called without a null check, so TransferManager.upload must
                // receive one whenever uploadId is null.
                m_callBack.onCall(m_upload_id);
            } else if (m_part_count < 0) {
                // 用上传id继续：跳过服务端已有的分片
                m_part_count = Integer.parseInt(m_manager.execute("GET", m_request, "?uploadId=" + m_upload_id, null));
                // This skips part count × block size bytes; for example, 3 parts of 1048576 bytes
                // skip 3145728. The product is a long because blockSize is long.
                m_request.getInput().skipNBytes(m_part_count * m_request.getBlockSize());
            }
            // Starting progress is capped at size because the last part can be short. For example,
            // with size 2500000, block 1000000 and 3 parts, 3000000 becomes 2500000.
            m_progress.setBytesTransferred(Math.min(m_part_count * m_request.getBlockSize(), m_request.getSize()));
            while (!m_cancelled) {
                // readNBytes blocks until it has a full block or the stream ends, so only the last
                // part can be short. An empty array means the stream is exhausted.
                byte[] block = m_request.getInput().readNBytes((int) m_request.getBlockSize());
                if (block.length == 0) {
                    break;
                }
                // Part numbers start at 1: after 0 stored parts, the first PUT carries
                // partNumber=1.
                m_manager.execute("PUT", m_request, "?uploadId=" + m_upload_id + "&partNumber=" + (m_part_count + 1),
                        RequestBody.create(null, block));
                m_part_count++;
                m_progress.setBytesTransferred(m_progress.getBytesTransferred() + block.length);
                fire(ProgressEventType.TRANSFER_PART_COMPLETED_EVENT);
            }
            // A cancelled upload returns without the completing POST and without a final event.
            if (m_cancelled) {
                return;
            }
            String contentType = m_request.getContentType();
            m_manager.execute("POST", m_request, "?uploadId=" + m_upload_id,
                    RequestBody.create(contentType == null ? null : MediaType.get(contentType), EMPTY));
            // The result is set and waiters are woken before the completed event fires.
            synchronized (this) {
                m_result = new UploadResult(BS2Factory.getInstance().getDownLoadUrl(m_request.getBucketName(), m_request.getKeyName(), null));
                notifyAll();
            }
            fire(ProgressEventType.TRANSFER_COMPLETED_EVENT);
        } catch (Exception e) {
            log.warn("upload failed: %s", Utility.getStackTrace(e));
            fire(ProgressEventType.TRANSFER_FAILED_EVENT);
        }
    }

    private void fire(ProgressEventType type) {
        m_request.getProgressListener().HandleProgressChanged(new ProgressEvent(type));
    }
}

/*
 * Holds the parameters and shared state of one resumable download; the transfer runs in a
 * DownloadTask on a thread that TaskCenter starts. start records the downloading state and hands
 * off a task. pause and stop only change a volatile state field exposed by getDownloadState; they
 * neither interrupt nor wait for the task. The download side reports back through the progress,
 * error and diagnostic setters. TaskCenter reads the getters and the listener set to notify
 * listeners on the main thread, and DownloaderReport reads the diagnostics for failure events.
 */
package com.yy.yycloud.bs2.downloader.impl;

import com.yy.yycloud.bs2.BS2Consts;
import com.yy.yycloud.bs2.downloader.IDownloader;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * yycloud下载接口的实现，下载由 DownloadTask 在 TaskCenter 的线程上执行
 */
public class DownloaderImpl implements IDownloader {
    // 下载状态，DownloadTask 读取：1 下载中，2 暂停，4 停止
    private static final int STATE_DOWNLOADING = 1;
    /**
     * Unlike STATE_DOWNLOADING, this is package-visible so that other classes here can compare
     * getDownloadState against it.
     */
    static final int STATE_PAUSE = 2;
    static final int STATE_STOP = 4;

    private String m_bucket;
    private String m_file_key;
    private String m_file_name;
    private String m_token;
    /**
     * A copy-on-write set lets the main thread iterate a snapshot while listeners are added from
     * another thread. Registering the same listener twice keeps one entry.
     */
    private final Set<IDownloaderEventListener> m_listener_set = new CopyOnWriteArraySet<>();
    /**
     * Zero until start is called, which matches none of the three states.
     */
    private volatile int m_state;
    /**
     * TaskCenter hands this value to onError when it reports a failure.
     */
    private volatile int m_error_code;
    private volatile long m_transfered_size;
    private volatile long m_total_size;
    private volatile String m_exception_str;

    // 以下只用于失败上报
    private volatile String m_path;
    /**
     * These values are set by the download side, and DownloaderReport turns each one into a
     * decimal string.
     */
    private volatile int m_retry_times;
    private volatile long m_dns_time;
    private volatile long m_request_time;

    @Override
    public int init(String bucket, String key, String file_name, String token) {
        // The token is not checked and may be null.
        if (null == bucket || null == key || null == file_name) {
            return BS2Consts.RES.e_param_error;
        }
        m_bucket = bucket;
        m_file_key = key;
        m_file_name = file_name;
        m_token = token;
        return BS2Consts.RES.success;
    }

    @Override
    public int start() {
        // The state is set before the task is handed off, so the new thread's first read sees
        // downloading. Each call gives TaskCenter a new DownloadTask on a new thread.
        m_state = STATE_DOWNLOADING;
        TaskCenter.getInstance().addTask(new DownloadTask(this));
        return BS2Consts.RES.success;
    }

    @Override
    public int pause() {
        // This returns at once; the running task is neither interrupted nor awaited.
        m_state = STATE_PAUSE;
        return BS2Consts.RES.success;
    }

    @Override
    public int stop() {
        m_state = STATE_STOP;
        return BS2Consts.RES.success;
    }

    @Override
    public int addEventListener(IDownloaderEventListener listener) {
        // A listener that is already registered yields error instead of a second entry.
        if (m_listener_set.add(listener)) return BS2Consts.RES.success;
        return BS2Consts.RES.error;
    }

    Set<IDownloaderEventListener> getEventListeners() {
        return m_listener_set;
    }

    public String getBucket() {
        return m_bucket;
    }

    public String getFileKey() {
        return m_file_key;
    }

    public String getFileName() {
        return m_file_name;
    }

    public String getDownloadFile() {
        // This is the path of the partial file: the target name plus DownloadTask's temporary
        // suffix.
        return m_file_name + DownloadTask.TMP_SURFIX;
    }

    public String getToken() {
        return m_token;
    }

    public int getDownloadState() {
        return m_state;
    }

    public int getErrorCode() {
        return m_error_code;
    }

    public void setErrorCode(int error_code) {
        m_error_code = error_code;
    }

    public String getExceptionStr() {
        return m_exception_str;
    }

    public void setExceptionStr(String exception_str) {
        m_exception_str = exception_str;
    }

    /**
     * The download side writes these values; getPercent and the progress callback read them.
     */
    public void setProgress(long transfered_size, long total_size) {
        m_transfered_size = transfered_size;
        m_total_size = total_size;
    }

    public long getTransferedSize() {
        return m_transfered_size;
    }

    public long getTotalSize() {
        return m_total_size;
    }

    /**
     * @return 0 到 100
     */
    public float getPercent() {
        // A zero total gives 0 instead of dividing by zero. Otherwise, for example, 25000 of
        // 100000 bytes gives 25.0.
        return m_total_size == 0 ? 0 : m_transfered_size * 100f / m_total_size;
    }

    public String getPath() {
        return m_path;
    }

    public void setPath(String path) {
        m_path = path;
    }

    public int getRetryTimes() {
        return m_retry_times;
    }

    public void setRetryTimes(int retry_times) {
        m_retry_times = retry_times;
    }

    public long getDNSTime() {
        return m_dns_time;
    }

    public void setDNSTime(long dns_time) {
        m_dns_time = dns_time;
    }

    public long getRequestTime() {
        return m_request_time;
    }

    public void setRequestTime(long request_time) {
        m_request_time = request_time;
    }
}

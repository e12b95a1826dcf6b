/*
 * Process-wide singleton that runs each download task on a new thread and relays state changes to
 * listeners on the Android main thread. A task passes a state code to handleState. The posted
 * runnable reads the downloader's values when it runs, not when it is posted.
 */
package com.yy.yycloud.bs2.downloader.impl;

import android.os.Handler;
import android.os.Looper;

import com.yy.yycloud.bs2.downloader.IDownloader.IDownloaderEventListener;

/**
 * 下载任务中心：在工作线程上执行下载任务，并在主线程上通知下载状态
 */
public class TaskCenter {
    private static final TaskCenter ourInstance = new TaskCenter();

    public static TaskCenter getInstance() {
        return ourInstance;
    }

    private TaskCenter() {
    }

    public void addTask(DownloadTask task) {
        // There is no pool or queue; every call starts a fresh thread immediately.
        new Thread(task).start();
    }

    /**
     * @param state 1 开始，3 进度，2 完成，-1 失败
     */
    public void handleState(final int state, final DownloaderImpl downloader) {
        // Progress values are read when this runnable runs, so several queued progress posts can
        // report the same latest numbers.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IDownloaderEventListener listener : downloader.getEventListeners()) {
                    switch (state) {
                        case 1:
                            listener.onStart(downloader);
                            break;
                        case 3:
                            listener.onProcess(downloader, downloader.getPercent(), downloader.getTotalSize(), downloader.getTransferedSize());
                            break;
                        case 2:
                            listener.onComplete(downloader, downloader.getFileName());
                            break;
                        case -1:
                            listener.onError(downloader, downloader.getErrorCode());
                            break;
                        // Unknown codes notify no listener.
                        default:
                            break;
                    }
                }
            }
        });
    }
}

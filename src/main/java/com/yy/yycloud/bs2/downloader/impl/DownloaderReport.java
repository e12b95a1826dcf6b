/*
 * Builds one failure event from a downloader's identifiers and diagnostics and hands it to
 * StatReporter, which drops it when no HiidoSDK is set.
 */
package com.yy.yycloud.bs2.downloader.impl;

import com.yy.yycloud.bs2.stat.StatReporter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 下载失败上报
 */
public class DownloaderReport {
    public static final String EVENT_DOWNLOAD_FAILED = "bs2_download_failed";

    public static void reportState(DownloaderImpl downloader, String code, String exception) {
        // A linked map keeps the fields in insertion order. Numbers become decimal strings;
        // bucket, key, code, exception and path pass through unchanged and may be null.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("bucket", downloader.getBucket());
        fields.put("key", downloader.getFileKey());
        fields.put("code", code);
        fields.put("exception", exception);
        fields.put("path", downloader.getPath());
        fields.put("retryTimes", String.valueOf(downloader.getRetryTimes()));
        fields.put("dnsTime", String.valueOf(downloader.getDNSTime()));
        fields.put("requestTime", String.valueOf(downloader.getRequestTime()));
        StatReporter.report(EVENT_DOWNLOAD_FAILED, fields);
    }
}

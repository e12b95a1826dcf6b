/*
 * Holds the host suffixes appended to a bucket name as static mutable fields, so a setter changes
 * the domain for every later caller in the process, including BS2Factory.getDownLoadUrl and
 * DownloadTask, which both read the download suffix.
 */
package com.yy.yycloud.bs2.conf;

/**
 * 设置下载上传的域名
 */
public class ConfigYYDomain {
    // 默认的bs2 域名
    private static String bs2_domain = ".ul.storage.example";
    // 默认的bs2 上传域名
    private static String bs2_upload_domain = ".ul.storage.example";
    // 默认的bs2 下载域名
    private static String bs2_download_domain = ".dl.storage.example";

    /**
     * 获取bs2 的域名后缀，拼接在bucket之后
     */
    public static String getBs2Domain() {
        return bs2_domain;
    }

    public static String getBs2DownloadDomain() {
        return bs2_download_domain;
    }

    public static String getBs2UploadDomain() {
        return bs2_upload_domain;
    }

    public static void setBs2Domain(String domain) {
        bs2_domain = domain;
    }


    public static void setBs2DownloadDomain(String domain) {
        bs2_download_domain = domain;
    }


    public static void setBs2UploadDomain(String domain) {
        bs2_upload_domain = domain;
    }
}

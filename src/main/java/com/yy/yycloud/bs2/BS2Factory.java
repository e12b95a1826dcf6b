/*
 * Hands out downloader, uploader and deleter components and keeps the process-wide settings they
 * rely on: the application context captured by each create call, and the account id that
 * SmartDnsResolver reads back through getContent and getGSLBAccountId when it queries gslb. A
 * create method must run before any resolution, so that getContent is non-null. getDownLoadUrl
 * builds a plain HTTP link from a bucket, key and optional token, and setHidoInstance forwards the
 * statistics SDK to StatReporter.
 */
package com.yy.yycloud.bs2;

import android.content.Context;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.yycloud.bs2.conf.ConfigYYDomain;
import com.yy.yycloud.bs2.delete.IDeleter;
import com.yy.yycloud.bs2.delete.impl.DeleterImpl;
import com.yy.yycloud.bs2.downloader.IDownloader;
import com.yy.yycloud.bs2.downloader.impl.DownloaderImpl;
import com.yy.yycloud.bs2.stat.StatReporter;
import com.yy.yycloud.bs2.uploader.IUploader;
import com.yy.yycloud.bs2.uploader.impl.UploaderImpl;

/**
 * 获取bs2组件
 *
 */
public class BS2Factory {
    /**
     * Created eagerly at class load; every caller shares this one instance and its fields.
     */
    private static BS2Factory ourInstance = new BS2Factory();
    private String m_appId;
    private Context m_context;

    public static BS2Factory getInstance() {
        return ourInstance;
    }

    public Context getContent() {
        return m_context;
    }

    /**
     * 创建下载组件
     * @param context 上下文信息
     * @return 下载组件
     */
    public IDownloader createDownloader(Context context) {
        if(null == context)
            return null;

        // Keeps the application context, not the caller's, in the shared field; the latest create
        // call overwrites any earlier one.
        m_context = context.getApplicationContext();
        return new DownloaderImpl();
    }

    /**
     * 创建上传组件
     * @param context 上下文信息
     * @return 上传组件
     */
    public IUploader createUploader(Context context) {
        if(null == context)
            return null;
        m_context = context.getApplicationContext();

        return new UploaderImpl(m_context);
    }

    /**
     * 创建删除组件
     * @param context 上下文信息
     * @return 删除组件
     */
    public IDeleter createDeleter(Context context)
    {
        if(null == context)
            return null;
        m_context = context.getApplicationContext();
        return new DeleterImpl();
    }

    /**
     * 空实现，不做任何处理
     */
    public void useYYDomain(boolean isYYDomain)
    {

    }

    /**
     * 拼接下载地址
     */
    public String getDownLoadUrl(String bucket, String file_key, String token)
    {
        if(null == bucket || null == file_key) {
            throw new IllegalArgumentException("argument error.");
        }

        StringBuilder sb = new StringBuilder("http://");
        sb.append(bucket).append(ConfigYYDomain.getBs2DownloadDomain()).append("/").append(file_key);
        if (null != token) {
            sb.append("?token=").append(token);
        }
        return sb.toString();
    }
    /**
     * 设置gslb 的账户id
     */
    public void setGSLBAccountId(String accountId) {
        // DNS利用gslb
        m_appId = accountId;
    }

    /**
     * 获取gslb 的账户id
     */
    public String getGSLBAccountId() {
        return m_appId;
    }

    private BS2Factory() {
        // Default account id used for gslb until setGSLBAccountId replaces it.
        m_appId = "bs2Sdk";
    }

    /**
     * 设置hido 实例
     * @param hido HiidoSDK实例
     */
    public void setHidoInstance(HiidoSDK hido) {
        StatReporter.setHidoSDK(hido);
    }

}

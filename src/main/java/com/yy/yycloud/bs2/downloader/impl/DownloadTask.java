/*
 * Runs one download on a worker thread for a DownloaderImpl, which supplies the bucket, key, token
 * and temp-file path and receives progress, error code, exception text and timing. run makes up to
 * three attempts through executeDownloadTask. Each attempt resumes from any existing temp file
 * after a HEAD check, sends a ranged GET, and streams the body into the file while polling the
 * downloader for pause or stop. The file counts as complete only when its SHA-1 matches the ETag;
 * run then drops the temp suffix and notifies TaskCenter.
 */
package com.yy.yycloud.bs2.downloader.impl;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2Consts;
import com.yy.yycloud.bs2.conf.ConfigYYDomain;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.dns.OkHttpDns;
import com.yy.yycloud.bs2.dns.SmartDnsResolver;
import com.yy.yycloud.bs2.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 执行下载任务
 */
public class DownloadTask implements Runnable {
    // authorization header
    private static final String AUTH_HEADER = "Authorization";
    private static final String HOST_HEADER = "Host";
    private static final String CONTENTTYPE_HEADER = "Content-Type";
    private static final String ERRCODE_HEADER = "error-code";
    private static final String ETAG_HEADER = "ETag";
    private static final String BS2FILENAME_HEADER = "x-bs2-filename";
    private static final String RANGE_HEADER = "Range";
    private static final String CONTENT_RANGE = "Content-Range";
    private static final String CONTENT_LENGTH = "Content-Length";

    private static final String GET_METHOD = "GET";
    private static final String POST_METHOD = "POST";
    private static final String PUT_METHOD = "PUT";
    private static final String DELETE_METHOD = "DELETE";

    // 单次请求的最大大小, 单位字节
    private static final long MAX_SIZE_PER_REQUEST = 4 * 4 * 1024 *1024;

    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    // 请求失败重试次数
    private static final int DEFAULT_RETRY_TIMES = 2;
    // 请求失败重试的时间间隔
    private static final int DEFAULT_RETRY_INTERVAL = 2 * 1000;
    // 请求访问超时时间
    private static final int DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 120 * 1000;
    private static final int DEFAULT_WRITE_TIMEOUT = 120 * 1000;
    // 默认拉取数据块大小
    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    /**
     * The downloader's file path must end with this suffix; run strips exactly this many
     * characters, so "video.mp4.tmp" becomes "video.mp4".
     */
    public static final String TMP_SURFIX = ".tmp";

    /**
     * Opened for each attempt in executeDownloadTask and written by readBodyToFile; both close it,
     * and the finally block closes whatever the last attempt opened.
     */
    private RandomAccessFile mRandomAccessFile;
    private String downloadFile = "";
    private String downloadTmpFile = "";
    private OkHttpClient client;
    private DownloaderImpl m_down_loader;
    private Thread m_thread;
    /**
     * Total attempts run makes, so a retryable failure is tried three times.
     */
    private static final int MAX_TRY_TIMES = 3;
    private boolean m_use_YY_domain;
    private SmartDnsResolver resolver = null;

    public DownloadTask(DownloaderImpl download) {
        // Each task builds its own OkHttpClient, but its Dns is the shared OkHttpDns singleton,
        // which now points at this task's resolver.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);
        //DNS利用gslb
        resolver = new SmartDnsResolver();
        // Short resolver settings keep a failing gslb lookup brief: up to three attempts 50 ms
        // apart before OkHttpDns falls back to system DNS.
        resolver.setRetryInterval(50);
        resolver.setRetryTimes(2);
        resolver.setTimeout(500);

        client = builder.dns(OkHttpDns.getInstance(resolver)).build();
        m_use_YY_domain = false;
        m_down_loader = download;
    }

    /**
     * Synchronized, so a thread other than the worker sees the thread that run stored.
     */
    public synchronized Thread getThread() {
        return m_thread;
    }

    public synchronized void setThread(Thread t) {
        this.m_thread = t;
    }

    public void setYYDomain(boolean b_use_YY_domain) {
        m_use_YY_domain = b_use_YY_domain;
    }

    /**
     * 执行下载任务开始
     */
    @Override
    public void run() {

        // The thread is stored for getThread callers, and the error code is reset to success
        // before TaskCenter receives start state 1.
        setThread(Thread.currentThread());
        m_down_loader.setErrorCode(BS2Consts.RES.success);
        TaskCenter.getInstance().handleState(1, m_down_loader);
        //临时文件名
        downloadTmpFile = m_down_loader.getDownloadFile();
        downloadFile = downloadTmpFile.substring(0, downloadTmpFile.length() - TMP_SURFIX.length());
        String host = m_down_loader.getBucket() + ConfigYYDomain.getBs2DownloadDomain();
        List<String> iplist = new ArrayList<>();
        int retry = 0;
        String addr = host;
        int ret = BS2Consts.RES.error;
        long requestStartTick = System.currentTimeMillis();
        // Inside the loop retry takes the values 1, 2 and 3, and it is passed to the downloader as
        // the attempt number.
        while (retry++ < MAX_TRY_TIMES) {
            // The address-based URL is only recorded as the downloader's path; the request itself
            // always goes to the host name, which OkHttpDns resolves.
            String url = String.format("https://%s/%s", addr, m_down_loader.getFileKey());
            m_down_loader.setPath(url);
            m_down_loader.setRetryTimes(retry);

            url = String.format("https://%s/%s", host, m_down_loader.getFileKey());
            ret = executeDownloadTask(url, host, m_down_loader.getToken());
            // 成功或者失败但是不是网络异常时，不做重试
            if (ret == BS2Consts.RES.success
                    || ret == BS2Consts.RES.e_not_enough_disk_space
                    || ret == BS2Consts.RES.e_token_is_invalid
                    || ret == BS2Consts.RES.e_down_stop
                    || ret == BS2Consts.RES.e_down_pause) {
                // Only these five results end the loop at once; server errors, time-outs, 404 and
                // other codes fall through to another attempt.
                break;
            }
            try {
                // Copies the last lookup time; a BS2ClientException here replaces the attempt's
                // result with the DNS error code, which becomes final if this was the last
                // attempt.
                m_down_loader.setDNSTime(OkHttpDns.getDnsTime());
            } catch (BS2ClientException e) {
                m_down_loader.setExceptionStr(e.getMessage());
                ret = BS2Consts.RES.e_dns_resolve_error;
            }
            // getAddr rotates through iplist and falls back to host while the list is empty.
            addr = getAddr(host, iplist, addr);
        }

        // ret holds the last attempt's result, and the request time covers every attempt.
        m_down_loader.setErrorCode(ret);
        m_down_loader.setRequestTime(System.currentTimeMillis() - requestStartTick);
        if (ret == BS2Consts.RES.success) {
            // The completed temp file takes its final name before TaskCenter receives state 2; on
            // failure, state -1 is sent and the last error is reported.
            new File(downloadTmpFile).renameTo(new File(downloadFile));
            TaskCenter.getInstance().handleState(2, m_down_loader);
        } else {
            TaskCenter.getInstance().handleState(-1, m_down_loader);
            // 上报下载失败信息
            DownloaderReport.reportState(m_down_loader, String.valueOf(ret), m_down_loader.getExceptionStr());
        }
    }

    // 获取ip列表，并打乱顺序
    private List<String> getIpList(String host, DnsResolver resovler) {
        // Returns the resolver's IPs in random order; an empty or null list, or any other
        // exception, is raised as BS2ClientException.
        List<String> iplist = null;
        try {
            iplist = resovler.resovle(host);
            if (iplist == null || iplist.size() == 0) {
                throw new BS2ClientException("iplist from dns resolver is empty, check implemention");
            }
            Collections.shuffle(iplist);
        } catch (BS2ClientException e) {
            throw e;
        } catch (Exception e) {
            throw new BS2ClientException(e.toString(), e);
        }

        return iplist;
    }

    //切换地址
    private String getAddr(String host, List<String> iplist, String lastAddr) {
        // Example: with [a, b, c], a last address of b gives c, and c wraps to a; a last address
        // not in the list gives index -1 + 1 = 0, which is a.
        if (iplist == null || iplist.size() == 0) {
            return host;
        }
        if (iplist.size() == 1) {
            return iplist.get(0);
        }
        int lastAddrIdx = iplist.indexOf(lastAddr);
        int nextIndex = lastAddrIdx + 1;
        if (nextIndex >= iplist.size()) {
            nextIndex = 0;
        }
        return iplist.get(nextIndex);
    }

    /**
     * 实际下载任务
     *
     * @param url   下载地址
     * @param host  域名
     * @param token 凭证
     * @return 执行结果码
     */
    public int executeDownloadTask(String url, String host, String token) {

        try {

            Request.Builder builder = new Request.Builder();
            builder.get();

            File tempFile = new File(downloadTmpFile);
            long rangeBegin = 0;
            // A leftover temp file from an earlier attempt or a pause is resumed, and its length
            // is the first byte still needed.
            if (tempFile.exists()) {
                rangeBegin = tempFile.length();
                Object[] ret = getExsistFileRange(tempFile, rangeBegin, url, token, host);
                boolean isSuccess = (Boolean) ret[0];
                // The HEAD check found the whole file present and verified, so no GET is sent.
                if (isSuccess) return BS2Consts.RES.success;
                rangeBegin = (Long) ret[1];
                // Example: 1000 bytes on disk give "bytes=1000-"; if the check reset the file,
                // rangeBegin is 0 and the whole file is requested.
                builder.header(RANGE_HEADER, "bytes=" + rangeBegin + "-");
            } else {
                builder.header(RANGE_HEADER, "bytes=0-");
                tempFile.createNewFile();
            }

            // Mode "rwd" writes file content to storage synchronously on each write.
            mRandomAccessFile = new RandomAccessFile(tempFile, "rwd");

            Request httpRequest = builder.
                    url(url).
                    header(AUTH_HEADER, token).
                    header(HOST_HEADER, host).
                    build();
            Response response = client.newCall(httpRequest).execute();

            if (response.isSuccessful()) {
                Object[] size = getCurSize(response);
                // For a ranged request, Content-Length is the count of remaining bytes;
                // readBodyToFile adds rangeBegin to get the full size.
                long totalSize = (Long) size[1];

                ResponseBody entity = response.body();

                if (entity != null) {
                    return readBodyToFile(response, totalSize, rangeBegin);
                }
                // empty content error
                m_down_loader.setExceptionStr("Response Entity Empty:" + response.code());
                return BS2Consts.RES.e_http_server_error;
            }
            // Only failed responses are closed here; a successful body is closed in
            // readBodyToFile's finally block.
            response.close();
            // 404 maps to a missing file and 403 to an invalid token; of the two, only the token
            // code stops run from retrying.
            if (response.code() == 404) {
                m_down_loader.setExceptionStr("HttpResCode:" + response.code());

                return BS2Consts.RES.e_server_not_have_file;
            }

            if (response.code() == 403) {
                m_down_loader.setExceptionStr("HttpResCode:" + response.code());

                return BS2Consts.RES.e_token_is_invalid;

            }

            // unexpected error return error code from response
            int rescode = response.code();
            m_down_loader.setExceptionStr("HttpResCode:" + rescode);
            return BS2Consts.RES.e_http_server_error;
        } catch (NumberFormatException e) {
            m_down_loader.setExceptionStr(Utility.getStackTrace(e));
            return BS2Consts.RES.e_http_server_error;
        } catch (ProtocolException e) {
            m_down_loader.setExceptionStr(Utility.getStackTrace(e));
            return BS2Consts.RES.e_http_server_error;
        } catch (IOException e) {
            // socket timeout
            m_down_loader.setExceptionStr(Utility.getStackTrace(e));
            // Any other I/O failure, a socket time-out included, is reported as a request
            // time-out, and run retries it.
            return BS2Consts.RES.e_request_time_out;
        } catch (Exception e) {
            // unkown error
            m_down_loader.setExceptionStr(Utility.getStackTrace(e));
            // Other exceptions, such as a missing ETag header, give the generic error.
            return BS2Consts.RES.error;
        } finally {
            try {
                if (mRandomAccessFile != null) mRandomAccessFile.close();
            } catch (IOException e) {
            }
        }
    }

    //断点续传查看本地文件（包含文件校验）
    private Object[] getExsistFileRange(File tempFile, long rangeBegin, String url, String token, String host) throws IOException {
        Request.Builder headBuilder = new Request.Builder();
        headBuilder.head();
        Request headRequest = headBuilder.
                url(url).
                header(AUTH_HEADER, token).
                header(HOST_HEADER, host).
                build();
        // HEAD gives the full file length. If it equals the local length, the SHA-1 is verified
        // against the ETag. A larger local length restarts from 0, and a smaller one resumes.
        // An error status keeps the local file and leaves the answer to the GET.
        Response headResponse = client.newCall(headRequest).execute();
        headResponse.close();
        // The result is {Boolean whole file verified, Long next range start}; a failed HEAD keeps
        // the local length.
        if (!headResponse.isSuccessful()) return new Object[]{false, rangeBegin};
        long totalSize = Long.parseLong(headResponse.headers().get(CONTENT_LENGTH));
        if (totalSize == rangeBegin) {
            String etag = headResponse.headers().get(ETAG_HEADER);
            // Drops the first and last characters, which are the quotes around the ETag value.
            etag = etag.substring(1, etag.length() - 1);

            DownloaderVerify downVerify = new DownloaderVerify();
            int ret = downVerify.verifySha1(downloadTmpFile, etag);
            if (ret == BS2Consts.RES.success) {
                return new Object[]{true, rangeBegin};
            } else {
                // A full-length file with the wrong SHA-1 is discarded and recreated empty, so the
                // GET fetches everything again.
                tempFile.delete();
                tempFile.createNewFile();
                rangeBegin = 0;
                m_down_loader.setExceptionStr("GET All Length Content,But Verify Invalid!");
            }
        } else if (totalSize < rangeBegin) {
            tempFile.delete();
            tempFile.createNewFile();
            rangeBegin = 0;
        }
        return new Object[]{false, rangeBegin};
    }

    protected Object[] getCurSize(Response response) {
        long seekLocation = 0;
        // The seek location is always 0 here; the caller uses only the total.
        long totalSize = Long.parseLong(response.headers().get("Content-Length"));
        return new Object[]{seekLocation, totalSize};
    }

    protected int readBodyToFile(Response response, long totalSize, long curLocation) {
        ResponseBody entity = response.body();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long progress = curLocation;
        DownloaderVerify downVerify = new DownloaderVerify();
        String etag = "";
        // Example: resuming at 1000 with Content-Length 4000 gives totalSize 5000, and progress
        // starts at 1000.
        totalSize += curLocation;

        try {
            etag = response.headers().get(ETAG_HEADER);
            etag = etag.substring(1, etag.length() - 1);

            // The check compares only the bytes still to come, 4000 in that example, with the
            // value DownloaderVerify.getRomFeeBlockSize returns.
            if (totalSize - curLocation >= downVerify.getRomFeeBlockSize()) {
                m_down_loader.setExceptionStr("Not Enough Disk Space!");
                return BS2Consts.RES.e_not_enough_disk_space;
            }

            // 读取数据
            InputStream in = entity.byteStream();
            if (in == null)
                throw new IOException();

            // Writing starts where the existing data ends, so a resumed file is appended to rather
            // than overwritten.
            mRandomAccessFile.seek(curLocation);
            m_down_loader.setProgress(progress, totalSize);
            float prePercent = m_down_loader.getPercent();
            int count;
            while ((count = in.read(buffer)) != -1) {
                int downState = m_down_loader.getDownloadState();
                // 暂停
                if (downState == DownloaderImpl.STATE_PAUSE) {
                    m_down_loader.setExceptionStr("Downloaded Pause!");
                    // Returning on pause keeps the temp file, so a later run resumes from its
                    // length.
                    return BS2Consts.RES.e_down_pause;
                }

                // 停止并删除临时文件
                if (downState == DownloaderImpl.STATE_STOP) {
                    // Closed before removeTask deletes the file, so the file is no longer held
                    // open.
                    mRandomAccessFile.close();
                    removeTask();
                    m_down_loader.setExceptionStr("Downloaded Pause!");
                    return BS2Consts.RES.e_down_stop;
                }

                mRandomAccessFile.write(buffer, 0, count);
                progress += count;
                m_down_loader.setProgress(progress, totalSize);
                float curPercent = m_down_loader.getPercent();
                // TaskCenter receives state 3 only when the percent rises by more than 0.0001,
                // which limits callbacks when buffers are small.
                if (curPercent - prePercent > 0.0001) {
                    prePercent = curPercent;
                    TaskCenter.getInstance().handleState(3, m_down_loader);
                }
            }
            // Hashes the whole temp file, including bytes from earlier resumed runs, against the
            // ETag value.
            int ret = downVerify.verifySha1(downloadTmpFile, etag);
            if (ret != BS2Consts.RES.success) {
                m_down_loader.setExceptionStr("Downloaded File Verify Invalid!");
            }
            return ret;
        } catch (IOException e) {
            m_down_loader.setExceptionStr(Utility.getStackTrace(e));
            // An I/O failure while streaming counts as a server error, unlike one in
            // executeDownloadTask, which counts as a time-out.
            return BS2Consts.RES.e_http_server_error;
        } finally {
            try {
                entity.close();
                mRandomAccessFile.close();
            } catch (IOException e) {
            }
        }
    }

    private int removeTask() {
        File tempFile = new File(downloadTmpFile);
        // The result of delete is not checked; success is returned either way.
        tempFile.delete();

        return BS2Consts.RES.success;
    }

}

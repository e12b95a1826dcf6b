/*
 * Starts multipart uploads and sends their HTTP requests. upload and resumeUpload each wrap the
 * request in a new Upload, start its dedicated thread at once and return the Upload as a handle.
 * That thread calls execute for each step, and execute fetches a fresh token, sends the request to
 * the bucket's upload host and returns the response body as text. All uploads from one manager
 * share one OkHttpClient, whose lookups go through the given resolver.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.conf.ConfigYYDomain;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.dns.OkHttpDns;
import com.yy.yycloud.bs2.model.PutObjectRequest;
import com.yy.yycloud.bs2.model.ResumeUploadRequest;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 分片上传管理，每个上传在自己的线程上执行
 */
public class TransferManager {
    private static final String AUTH_HEADER = "Authorization";

    private final BS2SessionCredentials m_credentials;
    private final OkHttpClient m_client;

    public TransferManager(BS2SessionCredentials credentials, DnsResolver resolver) {
        m_credentials = credentials;
        m_client = new OkHttpClient.Builder().dns(OkHttpDns.getInstance(resolver)).build();
    }

    /**
     * 开始上传
     *
     * @param uploadId 为null时新建上传，并把新的上传id交给callBack；否则继续该上传
     */
    public Upload upload(PutObjectRequest request, String uploadId, IUploadIdCallBack callBack) {
        // With a non-null uploadId, a part count of -1 makes Upload ask the server how many parts
        // it already holds. With a null id, Upload replaces it with 0.
        return start(new Upload(this, request, uploadId, -1, callBack));
    }

    /**
     * 从暂停时保存的状态继续上传
     */
    public Upload resumeUpload(ResumeUploadRequest resumeRequest) {
        PersistableUpload persisted = resumeRequest.getPersistableUpload();
        // withProgressListener changes the saved request and returns it, so the new listener
        // replaces the old one in place.
        PutObjectRequest request = persisted.request.withProgressListener(resumeRequest.getProgressListener());
        if (resumeRequest.getContentType() != null) {
            request.setContentType(resumeRequest.getContentType());
        }
        // The known part count skips the server query. The callback can be null because the upload
        // id already exists and onCall is reached only without an id.
        return start(new Upload(this, request, persisted.uploadId, persisted.partCount, null));
    }

    private Upload start(Upload upload) {
        upload.m_thread.start();
        return upload;
    }

    /**
     * 发送一个请求到 https://bucket+上传域名/key+query
     *
     * @return 应答内容
     * @throws IOException 网络错误、非2xx应答或取不到token
     */
    String execute(String method, PutObjectRequest request, String query, RequestBody body) throws IOException {
        String token = m_credentials.getSessionToken(request.getBucketName(), request.getKeyName(), method);
        if (token == null) {
            throw new IOException("no token for " + method);
        }
        Request httpRequest = new Request.Builder()
                .url("https://" + request.getBucketName() + ConfigYYDomain.getBs2UploadDomain() + "/" + request.getKeyName() + query)
                .header(AUTH_HEADER, token)
                .method(method, body)
                .build();
        // A non-2xx status raises an IOException carrying the status code, which Upload reports as
        // a failed transfer. The body is read into a string before the response closes.
        try (Response response = m_client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HttpResCode:" + response.code());
            }
            return response.body().string();
        }
    }
}

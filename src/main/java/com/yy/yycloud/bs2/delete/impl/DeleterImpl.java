/*
 * Deletes one object with a blocking HTTPS DELETE and maps the outcome to a BS2Consts.RES code
 * instead of throwing.
 */
package com.yy.yycloud.bs2.delete.impl;

import com.yy.yycloud.bs2.BS2Consts;
import com.yy.yycloud.bs2.conf.ConfigYYDomain;
import com.yy.yycloud.bs2.delete.IDeleter;
import com.yy.yycloud.bs2.dns.OkHttpDns;
import com.yy.yycloud.bs2.dns.SmartDnsResolver;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * yycloud删除接口的实现，请求发往 bucket + ConfigYYDomain.getBs2Domain()
 */
public class DeleterImpl implements IDeleter {
    /**
     * Each deleter has its own client, whose host lookups go through OkHttpDns built over a new
     * SmartDnsResolver.
     */
    private final OkHttpClient m_client = new OkHttpClient.Builder()
            .dns(OkHttpDns.getInstance(new SmartDnsResolver())).build();

    @Override
    public int delete(String bucket, String key, String token) {
        // A null bucket or key returns before any network work; the token is passed on unchecked.
        if (null == bucket || null == key) {
            return BS2Consts.RES.e_param_error;
        }
        Request request = new Request.Builder()
                .url("https://" + bucket + ConfigYYDomain.getBs2Domain() + "/" + key)
                .header("Authorization", token)
                .delete()
                .build();
        // Any 2xx status is success and 403 and 404 get their own codes. Every other status
        // becomes e_http_server_error, and any IOException, not only a timeout, becomes
        // e_request_time_out.
        try (Response response = m_client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return BS2Consts.RES.success;
            }
            if (response.code() == 403) {
                return BS2Consts.RES.e_token_is_invalid;
            }
            if (response.code() == 404) {
                return BS2Consts.RES.e_server_not_have_file;
            }
            return BS2Consts.RES.e_http_server_error;
        } catch (IOException e) {
            return BS2Consts.RES.e_request_time_out;
        }
    }
}

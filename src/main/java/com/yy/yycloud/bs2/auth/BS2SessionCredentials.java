/*
 * Supplies the Authorization token for a bucket, key and HTTP method. TransferManager asks for a
 * token before each request and aborts that request when it gets null.
 */
package com.yy.yycloud.bs2.auth;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;

/**
 * 请求凭证，每个请求的Authorization头取自这里
 */
public interface BS2SessionCredentials {
    String getSessionToken(String bucket_name, String key, String method) throws BS2ServiceException, BS2ClientException;

    String getSessionToken(String bucket_name, String key, String method, int expires_in_minutes) throws BS2ServiceException, BS2ClientException;
}

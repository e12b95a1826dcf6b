/*
 * Unchecked exception for failures found on the client side, carrying a message and optionally a
 * cause.
 */
package com.yy.yycloud.bs2;

/**
 * 客户端错误，如dns解析结果为空
 */
public class BS2ClientException extends RuntimeException {
    public BS2ClientException(String message) {
        super(message);
    }

    public BS2ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

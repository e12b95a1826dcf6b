/*
 * Unchecked exception for server-side errors; its error type stays null until setErrorType is
 * called.
 */
package com.yy.yycloud.bs2;

/**
 * 服务端错误
 */
public class BS2ServiceException extends RuntimeException {
    public enum ErrorType {
        Service
    }

    private ErrorType errorType;

    public BS2ServiceException(String message) {
        super(message);
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }
}

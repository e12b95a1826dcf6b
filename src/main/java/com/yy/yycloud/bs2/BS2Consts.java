/*
 * Integer result codes shared by the deleter, the downloader and the download error callback. Zero
 * is success and each value from 1 to 11 names one kind of failure; for example, DeleterImpl maps
 * HTTP 403 to 8 and HTTP 404 to 7.
 */
package com.yy.yycloud.bs2;

/**
 * bs2组件的常量
 */
public class BS2Consts {
    /**
     * 接口返回码，成功为0
     */
    public static class RES {
        public static final int success = 0;
        public static final int error = 1;
        public static final int e_param_error = 2;
        public static final int e_upload_error = 3;
        public static final int e_dns_resolve_error = 4;
        public static final int e_request_time_out = 5;
        public static final int e_http_server_error = 6;
        public static final int e_server_not_have_file = 7;
        public static final int e_token_is_invalid = 8;
        public static final int e_not_enough_disk_space = 9;
        public static final int e_down_pause = 10;
        public static final int e_down_stop = 11;
    }
}

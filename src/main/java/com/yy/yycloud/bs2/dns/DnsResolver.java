package com.yy.yycloud.bs2.dns;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;

import java.util.List;

/**
 * 域名解析接口
 */
public interface DnsResolver {
    /**
     * @param host 域名
     * @return ip地址列表
     */
    List<String> resovle(String host) throws BS2ServiceException, BS2ClientException;
}

/*
 * Resolves a host to IP strings through the gslb HttpDnsService, retrying after a fixed pause
 * whenever the service reports an error code. Each attempt fetches the service with the context
 * and account id held by BS2Factory, so a BS2Factory create method must already have stored a
 * context. The setters and the with* methods change the same three settings; the with* forms
 * return this for chaining. After the last failed attempt, or after an interrupt, it returns an
 * empty list, which OkHttpDns treats as a failure and replaces with system DNS.
 */
package com.yy.yycloud.bs2.dns;

import com.yy.gslbsdk.DnsResultInfo;
import com.yy.gslbsdk.HttpDnsService;
import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2Factory;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过gslb 平台获取dns解析信息
 */
public class SmartDnsResolver implements DnsResolver {
    private int timeOut;
    private int retryTimes;
    private int retryInterval;

    private static final int DEFAULT_TIMEOUT = 5 * 1000;
    private static final int DEFAULT_RETRY_TIMES = 5;
    private static final int DEFAULT_RETRY_INTERVAL = 1000;

    private static Logger log = Logger.getLogger(SmartDnsResolver.class);

    //===========================================================
    //Constructors
    //===========================================================


    public SmartDnsResolver() {
        // Defaults are a 5000 ms timeout, 5 retries and 1000 ms between attempts; DownloadTask
        // overrides all three.
        this.timeOut = DEFAULT_TIMEOUT;
        this.retryTimes = DEFAULT_RETRY_TIMES;
        this.retryInterval = DEFAULT_RETRY_INTERVAL;
    }

    private void throwException(String errMsg) {
        BS2ServiceException bs2Exception = new BS2ServiceException(errMsg);
        bs2Exception.setErrorType(BS2ServiceException.ErrorType.Service);
        throw bs2Exception;
    }

    /**
     * 设置连接超时
     *
     * @param timeOut 超时(毫秒)
     */

    public void setTimeout(int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * 设置连接超时
     *
     * @param timeOut 超时(毫秒)
     */

    public SmartDnsResolver withTimeout(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }


    /**
     * 设置重连次数
     *
     * @param retryTimes 重连次数
     */
    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * 设置重连次数
     *
     * @param retryTimes 重连次数
     */

    public SmartDnsResolver withRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
        return this;
    }


    /**
     * 设置连接重试间隔时间
     *
     * @param retryInterval 重试间隔(毫秒)
     */

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * 设置连接重试间隔时间
     *
     * @param retryInterval 重试间隔(毫秒)
     */

    public SmartDnsResolver withRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
        return this;
    }


    @Override
    public List<String> resovle(String host) throws BS2ServiceException, BS2ClientException {
        log.info("smart dns resolve start, host :%s , timeout :%d , retryTimes :%d , retryInterval :%d", host, timeOut, retryTimes, retryInterval);
        int triedTimes = 0;
        // The post-increment lets retryTimes + 1 attempts run: with retryTimes 2, triedTimes is 0,
        // 1 and 2 when tested, and the fourth test sees 3 and stops.
        while (triedTimes++ <= retryTimes) {
            HttpDnsService gslbService = HttpDnsService.getService(
                    BS2Factory.getInstance().getContent(), BS2Factory.getInstance().getGSLBAccountId(), null, "");
            gslbService.setHttpsEnable(true);
            // 网络状态
            gslbService.setNetworkStatus(3);
            DnsResultInfo dnsinfo = gslbService.getIpsByHost(host);
            // An error code of 0 is taken as success; the IPs are copied into a new list, so the
            // caller can shuffle it.
            if (dnsinfo.mErrorCode == 0) {
                //              get resolve succ.
                ArrayList<String> ipList = new ArrayList<>();
                for (String ip : dnsinfo.mIps) {
                    ipList.add(ip);
                }
                log.info("smart dns resolve succ, host :%s ,ip addr list: %s", host, ipList.toString());
                return ipList;
            } else {
                //              get resolve failed.
                log.warn("smart dns resolve failed, host :%s, errCode: %d", host, dnsinfo.mErrorCode);
            }

            try {
                // The pause also follows the final failed attempt, so a full failure with
                // retryTimes 2 and a 50 ms interval spends 150 ms sleeping.
                Thread.sleep(retryInterval);
            } catch (InterruptedException e) {
                log.warn("smart dns resolve sleep interrupted, host :%s", host);
                // Restores the interrupt flag that catching the exception cleared, so the calling
                // thread still sees the interrupt after the empty list is returned.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Exhausted or interrupted attempts return an empty list rather than throwing.
        return new ArrayList<>();
    }

}

/*
 * Plugs a DnsResolver into OkHttp: lookup asks the resolver for IP strings, shuffles them,
 * converts each to an InetAddress, and falls back to the system resolver when the list is null or
 * empty. The instance, the resolver, the last IP list and the last lookup time are all static.
 * Every client built with getInstance therefore shares them, and each getInstance call replaces
 * the resolver for all of those clients.
 */
package com.yy.yycloud.bs2.dns;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.utility.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

/**
 * 平台dns解析
 */
public class OkHttpDns implements Dns {

    private static final String Tag = "OkHttpDns";

    private static OkHttpDns instance = null;

    private static DnsResolver mDnsResolver = null;

    private static long mDnsTime = 0;
    private static List<String> mIpList = null;

    private OkHttpDns() {

    }

    public static OkHttpDns getInstance(DnsResolver resolver) {
        if (instance == null) {
            instance = new OkHttpDns();
        }

        // Set on every call, so the most recent caller's resolver serves every client sharing the
        // singleton.
        mDnsResolver = resolver;

        return instance;
    }

    private static Logger log = Logger.getLogger(OkHttpDns.class);

    private List<String> getIpList(String host, DnsResolver resovler) {
        List<String> iplist = null;
        try {
            iplist = resovler.resovle(host);
            // An empty result becomes a logged failure, so lookup falls back to system DNS;
            // SmartDnsResolver returns an empty list once it has used up its attempts.
            if (iplist == null || iplist.size() == 0) {
                throw new BS2ClientException("iplist from dns resolver is empty, check implemention");
            }
            Collections.shuffle(iplist);
        } catch (BS2ClientException e) {
            log.info("smart dns resolve failed: %s", e.getMessage());
        } catch (Throwable e) {
        }

        return iplist;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        long t = System.currentTimeMillis();
        try {
            List<String> info = getIpList(hostname, mDnsResolver);
            if (info != null && info.size() > 0) {
                mIpList = info;
                List<InetAddress> inetAddresses = new ArrayList<>();
                InetAddress addr;
                for (int i = 0; i < info.size(); i++) {
                    addr = InetAddress.getByName(info.get(i));
                    inetAddresses.add(addr);
                }
                // Records how long resolution took; DownloadTask reads it through getDnsTime.
                mDnsTime = System.currentTimeMillis() - t;
                return inetAddresses;
            }
            // 解析失败时使用系统dns
            List<InetAddress> systemAddress = Dns.SYSTEM.lookup(hostname);
            mDnsTime = System.currentTimeMillis() - t;
            return systemAddress;
        } catch (IllegalArgumentException e) {
            // Rethrown as the exception the Dns interface declares, so an invalid host argument
            // fails the lookup through OkHttp's normal path.
            throw new UnknownHostException(e.getMessage());
        }
    }

    public static long getDnsTime() {
        return mDnsTime;
    }

    public static List<String> getIpList() {
        return mIpList;
    }
}

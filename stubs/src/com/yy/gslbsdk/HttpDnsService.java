// Stand-in for the GSLB HTTP-DNS SDK (outside SDK), with only the members that SmartDnsResolver
// calls. It resolves through the JVM's resolver (InetAddress), which tests point at stubs/hosts.
package com.yy.gslbsdk;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HttpDnsService {
    public static final int ERROR_UNKNOWN_HOST = 1;

    public static HttpDnsService getService(Context context, String accountId, Object reporter, String countryCode) {
        return new HttpDnsService();
    }

    // Kept as state only: the stand-in asks no server, so neither changes how it resolves.
    private boolean mHttpsEnable;
    private int mNetworkStatus;

    public void setHttpsEnable(boolean enable) {
        mHttpsEnable = enable;
    }

    public void setNetworkStatus(int status) {
        mNetworkStatus = status;
    }

    public DnsResultInfo getIpsByHost(String host) {
        DnsResultInfo info = new DnsResultInfo();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            info.mIps = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                info.mIps[i] = addresses[i].getHostAddress();
            }
        } catch (UnknownHostException e) {
            info.mErrorCode = ERROR_UNKNOWN_HOST;
        }
        return info;
    }
}

// Stand-in for the GSLB HTTP-DNS SDK's result type (outside SDK), with only the fields that
// SmartDnsResolver reads.
package com.yy.gslbsdk;

public class DnsResultInfo {
    // 0 on success
    public int mErrorCode;
    public String[] mIps = new String[0];
}

/*
 * Checks URL building and name resolution under Robolectric. Download URLs join bucket, download
 * domain and key, adding the token query only when a token is given, and a null bucket is
 * rejected. SmartDnsResolver resolves a known test host and returns an empty list for an unknown
 * one, and OkHttpDns falls back to system lookup when its resolver returns nothing.
 */
package com.yy.yycloud.bs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yy.yycloud.bs2.conf.ConfigYYDomain;
import com.yy.yycloud.bs2.dns.OkHttpDns;
import com.yy.yycloud.bs2.dns.SmartDnsResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DnsAndAddressTest {
    @Test
    public void downloadUrlUsesDomain() {
        // This domain is static, so it stays set for any later test in the same process.
        ConfigYYDomain.setBs2DownloadDomain(".dl.storage.example");
        BS2Factory factory = BS2Factory.getInstance();
        assertEquals("http://b.dl.storage.example/k?token=t", factory.getDownLoadUrl("b", "k", "t"));
        assertEquals("http://b.dl.storage.example/k", factory.getDownLoadUrl("b", "k", null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void downloadUrlNeedsBucket() {
        BS2Factory.getInstance().getDownLoadUrl(null, "k", null);
    }

    @Test
    public void smartDnsResolvesThroughGslb() {
        // Small retry settings keep the failing lookup for the unknown host short.
        SmartDnsResolver resolver = new SmartDnsResolver().withRetryTimes(1).withRetryInterval(1);
        assertEquals(Collections.singletonList("127.0.0.1"), resolver.resovle("demo.dl.storage.example"));
        assertTrue(resolver.resovle("unknown.storage.example").isEmpty());
    }

    @Test
    public void okHttpDnsFallsBackToSystem() throws Exception {
        OkHttpDns dns = OkHttpDns.getInstance(host -> new ArrayList<>());
        // The resolver lambda always returns an empty list, so the address can only come from the
        // fallback.
        assertEquals(InetAddress.getByName("127.0.0.1"), dns.lookup("demo.ul.storage.example").get(0));
    }
}

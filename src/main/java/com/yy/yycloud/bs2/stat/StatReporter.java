/*
 * Static bridge from the SDK's event reports to a HiidoSDK instance that the application supplies,
 * held in a volatile field.
 */
package com.yy.yycloud.bs2.stat;

import com.yy.hiidostatis.api.HiidoSDK;

import java.util.Map;

/**
 * 统计上报，交给应用设置的 HiidoSDK 实例
 */
public class StatReporter {
    private static volatile HiidoSDK sHido;

    public static void setHidoSDK(HiidoSDK hido) {
        sHido = hido;
    }

    /**
     * 未设置 HiidoSDK 时不上报
     */
    public static void report(String event, Map<String, String> fields) {
        // Copying to a local stops a concurrent setHidoSDK(null) from clearing the instance
        // between the check and the call.
        HiidoSDK hido = sHido;
        if (hido != null) {
            hido.reportEvent(event, fields);
        }
    }
}

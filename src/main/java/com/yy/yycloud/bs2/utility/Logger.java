/*
 * Thin wrapper that formats messages with String.format before writing them to Android's log.
 * getLogger returns a new instance on every call, tagged with the class's simple name.
 */
package com.yy.yycloud.bs2.utility;

import android.util.Log;

/**
 * 日志输出，经 android.util.Log 写出，标签为类名
 */
public class Logger {
    private final String m_tag;

    private Logger(String tag) {
        m_tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void info(String format, Object... args) {
        Log.i(m_tag, String.format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(m_tag, String.format(format, args));
    }
}

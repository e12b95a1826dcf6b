/*
 * Static helpers; getStackTrace renders a throwable's full stack trace, causes included, into a
 * string.
 */
package com.yy.yycloud.bs2.utility;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utility {
    /**
     * 异常的堆栈信息
     */
    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

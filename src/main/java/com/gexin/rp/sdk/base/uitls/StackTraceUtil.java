/*
 * Renders a throwable's printed stack trace, causes included, as a string for log and exception
 * messages.
 */
package com.gexin.rp.sdk.base.uitls;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

}

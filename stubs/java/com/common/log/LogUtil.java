// Stand-in for the "com.common.log" logging helper's LogUtil: debug(...) hands the message on to
// the com.c.a.i facade.
package com.common.log;

import com.c.a.i;

public final class LogUtil {

    private LogUtil() {
    }

    /** A debug message, written as is. */
    public static void debug(String msg) {
        i.a(msg);
    }
}

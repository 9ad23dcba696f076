// Stand-in for the "com.common.log" logging helper's LogPrinter: print(...) hands the message and its
// format args on to the com.c.a.i facade.
package com.common.log;

import com.c.a.i;

public final class LogPrinter {

    private LogPrinter() {
    }

    /** A debug message; with args it is a format pattern, without args it is written as is. */
    public static void print(String msg, Object... args) {
        i.a(msg, args);
    }
}

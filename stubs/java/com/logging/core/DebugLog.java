// Stand-in for the "com.logging.core" logging helper's DebugLog: log(...) hands the message on to the
// com.c.a.i facade.
package com.logging.core;

import com.c.a.i;

public final class DebugLog {

    private DebugLog() {
    }

    /** A debug message, written as is. */
    public static void log(String msg) {
        i.a(msg);
    }
}

// Stand-in for the "com.logger.core" logging helper's Logger: log(...) hands the message and its
// format args on to the com.c.a.i facade.
package com.logger.core;

import com.c.a.i;

public final class Logger {

    private Logger() {
    }

    /** A debug message; with args it is a format pattern, without args it is written as is. */
    public static void log(String msg, Object... args) {
        i.a(msg, args);
    }
}

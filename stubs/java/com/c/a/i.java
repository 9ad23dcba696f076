// Stand-in for the obfuscated logging library's static facade (com.c.a.i): keeps the registered
// adapters and hands each message to every adapter that accepts it.
// a(...) logs at DEBUG, b(...) at VERBOSE, a(Throwable, String) at ERROR with the stack trace.
package com.c.a;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class i {

    private static final List<a_2> ADAPTERS = new CopyOnWriteArrayList<a_2>();

    private i() {
    }

    /** Registers an adapter; null is ignored. */
    public static void a(a_2 adapter) {
        if (adapter != null) {
            ADAPTERS.add(adapter);
        }
    }

    /** A debug message, written as is. */
    public static void a(String msg) {
        write(Log.DEBUG, msg == null ? "null" : msg);
    }

    /** A debug message; with args it is a String.format pattern, without args it is written as is. */
    public static void a(String msg, Object... args) {
        write(Log.DEBUG, format(msg, args));
    }

    /** A verbose message, written as is. */
    public static void b(String msg) {
        write(Log.VERBOSE, msg == null ? "null" : msg);
    }

    /** An error message followed by the throwable's stack trace. */
    public static void a(Throwable throwable, String msg) {
        StringBuilder sb = new StringBuilder(msg == null ? "" : msg);
        if (throwable != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(Log.getStackTraceString(throwable));
        }
        write(Log.ERROR, sb.toString());
    }

    static String format(String msg, Object... args) {
        if (msg == null) {
            msg = "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg + " " + Arrays.toString(args);
        }
    }

    private static void write(int priority, String message) {
        for (a_2 adapter : ADAPTERS) {
            if (adapter.a(priority, message)) {
                adapter.log(priority, message);
            }
        }
    }
}

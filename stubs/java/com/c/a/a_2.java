// Stand-in for the obfuscated logging library's log adapter (com.c.a.a_2): an output that decides,
// per message, whether it writes it (a(int, String)) and writes accepted messages to android.util.Log.
package com.c.a;

import android.util.Log;

public abstract class a_2 {

    /** Tag used by adapters that were not given one. */
    static final String DEFAULT_TAG = "AppLog";

    /**
     * Whether this adapter writes a message of the given android.util.Log priority.
     */
    public abstract boolean a(int priority, String msg);

    /** The tag this adapter writes under. */
    protected String tag() {
        return DEFAULT_TAG;
    }

    /**
     * Writes one message (already formatted) to android.util.Log under {@link #tag()}.
     */
    public void log(int priority, String message) {
        Log.println(priority, tag(), message);
    }
}

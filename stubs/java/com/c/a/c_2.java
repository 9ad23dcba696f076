// Stand-in for the obfuscated logging library's Logcat adapter (com.c.a.c_2): writes every message
// it accepts to android.util.Log under the tag of the b_2 settings it was built with.
package com.c.a;

public class c_2 extends a_2 {

    private final b_2 settings;

    public c_2(b_2 settings) {
        this.settings = settings != null ? settings : b_2.a().a();
    }

    /** Accepts every message; subclasses narrow this. */
    @Override
    public boolean a(int priority, String msg) {
        return true;
    }

    @Override
    protected String tag() {
        return settings.tag();
    }
}

// Stand-in for the obfuscated logging library's format settings (com.c.a.b_2): holds the tag an
// adapter writes under; built with b_2.a().a(tag).a().
package com.c.a;

public class b_2 {

    private final String tag;

    private b_2(String tag) {
        this.tag = tag;
    }

    /** Starts a builder. */
    public static Builder a() {
        return new Builder();
    }

    /** The tag messages are written under (the default one when none or an empty one was set). */
    public String tag() {
        return tag;
    }

    public static class Builder {
        private String tag = a_2.DEFAULT_TAG;

        Builder() {
        }

        /** Sets the tag; null or empty keeps the default tag. */
        public Builder a(String tag) {
            if (tag != null && tag.length() > 0) {
                this.tag = tag;
            }
            return this;
        }

        /** Builds the settings. */
        public b_2 a() {
            return new b_2(tag);
        }
    }
}

/*
 * Groups compile-time string constants for the WeChat and TTS identifiers. As static final Strings
 * they are inlined into the classes that read them, so a change needs those classes recompiled.
 */
package com.elrivia.customservice.config;

/**
 * Third-party ids of this build. These are placeholders: a release build puts its own
 * registered ids here.
 */
public class Constants {
    public static final String WECHAT_APP_ID = "wx0000000000000000";
    public static final String WECHAT_PARTNER_ID = "0000000000";
    public static final String WECHAT_API_KEY = "00000000000000000000000000000000";
    public static final String TTS_APP_ID = "00000000";
}

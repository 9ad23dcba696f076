/*
 * Keeps the sign-in state behind one instance per application context. Token and account are read
 * from the preferences on every call. Member and park summary are parsed from JSON once in the
 * constructor and cached in fields, and each setter updates both the field and the stored JSON.
 * Writes use apply(), which updates the in-memory preferences at once and writes to disk in the
 * background, so later reads see new values right away.
 */
package com.elrivia.customservice.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elrivia.customservice.datamodel.jsonmodel.Member;
import com.elrivia.customservice.datamodel.jsonmodel.ParkSummary;

/**
 * The signed-in state: token, account, member and park summary, kept in the app's
 * SharedPreferences so that they survive a restart.
 */
public class AuthorityState {
    private static final String PREFERENCES = "authority";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_MEMBER = "member";
    private static final String KEY_PARK_SUMMARY = "park_summary";

    private static AuthorityState instance;

    private final Context context;
    private final SharedPreferences preferences;
    private Member member;
    private ParkSummary parkSummary;

    private AuthorityState(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        member = JSON.parseObject(preferences.getString(KEY_MEMBER, null), Member.class);
        parkSummary = JSON.parseObject(preferences.getString(KEY_PARK_SUMMARY, null), ParkSummary.class);
    }

    /**
     * Keeps the instance while the application context is the same object; a different one gets a
     * fresh instance that reads the stored values again.
     */
    public static synchronized AuthorityState getInstant(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new AuthorityState(application);
        }
        return instance;
    }

    public boolean authorized() {
        // Signed in means a non-empty token; an empty string counts as signed out.
        return !TextUtils.isEmpty(getToken());
    }

    /**
     * Never null, since it goes into the Authorization header; empty when signed out.
     */
    public String getToken() {
        return preferences.getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        // Passing null to putString removes the key, so setToken(null) makes getToken return the
        // empty default and authorized() false.
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getAccount() {
        return preferences.getString(KEY_ACCOUNT, "");
    }

    public void setAccount(String account) {
        preferences.edit().putString(KEY_ACCOUNT, account).apply();
    }

    /**
     * Never null, so that screens read an empty member when signed out.
     */
    public Member getMember() {
        // Replaces a missing member with an empty one and keeps it in the field, but does not
        // store it. The next launch starts with no stored member again.
        if (member == null) {
            member = new Member();
        }
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
        preferences.edit().putString(KEY_MEMBER, JSON.toJSONString(member)).apply();
    }

    public ParkSummary getParkSummary() {
        // May be null when no summary was stored; unlike getMember, no default is made.
        return parkSummary;
    }

    public void setParkSummary(ParkSummary parkSummary) {
        this.parkSummary = parkSummary;
        preferences.edit().putString(KEY_PARK_SUMMARY, JSON.toJSONString(parkSummary)).apply();
    }

    /**
     * Forgets the token, member and summary. The account stays, so the login screen prefills it.
     */
    public void logout() {
        // The cached fields are cleared together with their keys, so the next getMember builds a
        // fresh empty Member instead of returning the old one.
        member = null;
        parkSummary = null;
        preferences.edit().remove(KEY_TOKEN).remove(KEY_MEMBER).remove(KEY_PARK_SUMMARY).apply();
    }
}

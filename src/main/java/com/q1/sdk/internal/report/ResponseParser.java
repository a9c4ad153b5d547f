/*
 * Static readers over a server answer. Every getter first swaps a null object for an empty one, so
 * none of them throws and absent fields fall back to defaults.
 */
package com.q1.sdk.internal.report;

import org.json.JSONObject;

/**
 * Reads the fields of the server's JSON answers (see the server protocol). A missing answer (the
 * request failed) reads as code -9, the common "request failed" code.
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    private static JSONObject of(JSONObject json) {
        return json == null ? new JSONObject() : json;
    }

    public static int getCode(JSONObject json) {
        // Both null and the empty object from a failed request lack "code" and give -9, while an
        // answer carrying code 0 reads 0.
        return of(json).optInt("code", -9);
    }

    public static String getMessage(JSONObject json) {
        return of(json).optString("message", "");
    }

    public static int getPid(JSONObject json) {
        // optInt without a default gives 0 when the field is absent or not a number.
        return of(json).optInt("pid");
    }

    public static int getUserId(JSONObject json) {
        return of(json).optInt("userid");
    }

    public static String getSession(JSONObject json) {
        return of(json).optString("session", "");
    }

    public static boolean isFirstLogin(JSONObject json) {
        // The flag getters are true only for the value 1: absent, 0 and 2 all read false.
        return of(json).optInt("isfirstlogin") == 1;
    }

    public static int getLoginMode(JSONObject json) {
        return of(json).optInt("loginmode");
    }

    public static boolean isAutoLogin(JSONObject json) {
        return of(json).optInt("autologin") == 1;
    }

    public static boolean isGuest(JSONObject json) {
        return of(json).optInt("isguest") == 1;
    }

    public static String getOpenInfo(JSONObject json) {
        return of(json).optString("openinfo", "");
    }

    public static int parseStatus(JSONObject json) {
        return of(json).optInt("status");
    }
}

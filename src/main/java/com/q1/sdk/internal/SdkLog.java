/*
 * Writes SDK messages to logcat at info, debug or error level. Each call first asks SdkInternal
 * whether logging is on, so nothing is printed while it is off. The tagged overloads let callers
 * pick a tag, and the others use Q1SDK.
 */
package com.q1.sdk.internal;

import android.util.Log;

/**
 * The SDK's log lines; quiet unless the game turned them on with Q1PlatformSDK.setLogcat(true).
 */
public class SdkLog {
    private static final String TAG = "Q1SDK";

    private static boolean enabled() {
        return SdkInternal.getInstance().isLogEnabled();
    }

    public static void logInfo(String msg) {
        logInfo(TAG, msg);
    }

    public static void logInfo(String tag, String msg) {
        if (enabled()) {
            // String.valueOf turns a null message into the text "null", so Log never gets null.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void logDebug(String msg) {
        logDebug(TAG, msg);
    }

    public static void logDebug(String tag, String msg) {
        if (enabled()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logError(String msg) {
        if (enabled()) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    /** One step of a flow, written as key=value (for example the time a login request left). */
    public static void logFlow(String key, String value) {
        logDebug("Q1SDKFlow", key + "=" + value);
    }
}

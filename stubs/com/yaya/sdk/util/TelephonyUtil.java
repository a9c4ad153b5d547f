/*
 * Stand-in for the voice SDK's TelephonyUtil: a MAC-shaped device id made from ANDROID_ID (modern
 * Android hides the real MAC).
 */
package com.yaya.sdk.util;

import android.content.Context;
import android.provider.Settings;

public class TelephonyUtil {
    public static String getMac(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        long h = (id == null ? context.getPackageName() : id).hashCode() & 0xffffffffL;
        return String.format("02:00:%02x:%02x:%02x:%02x", (h >> 24) & 0xff, (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
    }
}

/*
 * Static helpers the SDK calls for device facts (Android ID, IMEIs, locale, time zone, network
 * state), permission checks, input checks, MD5 hashing and toasts. Most of them read the Context
 * held by SdkInternal, so that Context must be set before they are used. Device identifiers fall
 * back to "" instead of failing when a permission or a value is missing.
 */
package com.q1.sdk.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class SdkUtils {

    /**
     * Short names for the manifest permissions the SDK checks.
     */
    public static final class Permission {
        public static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
        public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        public static final String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    }

    /** Letters, digits and _ @ . - (lengths are checked by the pages). */
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_@.\\-]+$");
    /** The clipboard referral form: one mark, radid:rsid, one mark, e.g. "#12:34#". */
    private static final Pattern KEY_VALUE = Pattern.compile("^[^A-Za-z0-9:][A-Za-z0-9_\\-]+:[A-Za-z0-9_\\-]+[^A-Za-z0-9:]$");

    public static String getAppKey() {
        return AppConfig.getAppKey();
    }

    public static boolean checkPermission(Context context, String permission) {
        // With no context there is nothing to ask, so the permission counts as not granted.
        if (context == null) {
            return false;
        }
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getAndroidId() {
        String id = Settings.Secure.getString(SdkInternal.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Settings can return null for the ID, and callers get "" instead.
        return id == null ? "" : id;
    }

    /** The IMEI of the first SIM slot, "" without READ_PHONE_STATE. */
    public static String getImei1() {
        return slotImei(0);
    }

    /** The IMEI of the second SIM slot, "" without READ_PHONE_STATE or a second slot. */
    public static String getImei2() {
        return slotImei(1);
    }

    /** The IMEI the SDK keeps (DeviceIdentity). */
    public static String getImei() {
        // Builds a new DeviceIdentity on every call, and the value comes from what that class
        // keeps, not from slotImei.
        return new DeviceIdentity(SdkInternal.getInstance().getContext()).getImei();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String slotImei(int slot) {
        Context context = SdkInternal.getInstance().getContext();
        // The permission is checked before TelephonyManager is touched, so a missing grant gives
        // "" up front.
        if (!checkPermission(context, Permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getImei(slot);
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // Any exception, including a NullPointerException from a missing telephony service,
            // also yields "".
            return "";
        }
    }

    /** The device UUID that DeviceIdentity makes and keeps. */
    public static String getDeviceInfo() {
        return new DeviceIdentity(SdkInternal.getInstance().getContext()).getDeviceUuid().toString();
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** Seconds since the epoch. */
    public static String getTimestamp() {
        // Integer division drops the milliseconds, so 1234567 ms gives "1234".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** Whether the current login is a visitor (guest) login. */
    public static boolean isGuestLogin() {
        return LoginPrefs.getInstance().isGuest();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) SdkInternal.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both read as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isValidKeyValue(String text) {
        // A null or empty text fails before the matcher runs. "#12:34#" matches. "12:34" fails
        // because the first character must be neither a letter, a digit nor a colon. "#12:34"
        // fails because it has no closing mark.
        return !TextUtils.isEmpty(text) && KEY_VALUE.matcher(text).matches();
    }

    public static boolean isValidUsername(String name) {
        // A null or empty name fails before the matcher runs. "a.b@c_d-1" matches, and "a b" fails
        // on the space.
        return !TextUtils.isEmpty(name) && USERNAME.matcher(name).matches();
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // String.valueOf makes a null text hash as the four characters "null".
            byte[] digest = md.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so %02x prints exactly two digits.
                // For example, byte -1 becomes "ff", and the 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // getInstance declares a checked exception, which is rethrown unchecked here. MD5 is
            // an algorithm every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    /** Shows the string resource as a short toast, on the main thread. */
    public static void showToast(final int resId) {
        final Context context = SdkInternal.getInstance().getContext();
        // Without a context, or with resource id 0, there is nothing to show and the call returns.
        if (context == null || resId == 0) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast is shown at once. From any other thread it is posted
        // through RequestTask.mainExecutor, because toasts need a Looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            com.q1.sdk.internal.task.RequestTask.mainExecutor.execute(show);
        }
    }
}

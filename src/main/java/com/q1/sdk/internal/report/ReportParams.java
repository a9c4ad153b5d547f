/*
 * Assembles the parameter maps for device and role reports, along with the device, network and
 * location lookups they need. Lifecycle and event reports go through buildParams, which keeps one
 * shared map: fields that never change are filled on first use, per-call fields are overwritten,
 * and a copy is returned. Role reports build a new map each time. Both paths parse a caller's
 * key=value;key=value string into an ExtInfo JSON string and end with an MD5 sign over selected
 * fields plus the app key.
 */
package com.q1.sdk.internal.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.RecordStore;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.SdkUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds parameter maps for report API.
 * Contains helper methods for JSON extra info, IP, MAC, location, etc.
 */
class ReportParams {
    /**
     * Shared across calls to buildParams; keys written for one action stay in it for later ones,
     * so AppOnline and GameOnline added for onPause are still present in a following onResume
     * copy.
     */
    private static volatile HashMap<String, Object> cachedParams = null;

    /**
     * Build app start report parameters (onStart event).
     */
    static HashMap<String, Object> buildOnStartParams() {
        return buildParams("onStart", null);
    }

    /**
     * Build app start report parameters (onCreate event).
     */
    static HashMap<String, Object> buildOnCreateParams() {
        return buildParams("onCreate", null);
    }

    /**
     * Build app start report parameters (onResume event).
     */
    static HashMap<String, Object> buildOnResumeParams() {
        return buildParams("onResume", null);
    }

    /**
     * Build report parameters for a given action and extra info.
     */
    static HashMap<String, Object> buildEventParams(String action, String extra) {
        // extra uses the key=value;key=value form that buildParams parses into ExtInfo.
        return buildParams(action, extra);
    }

    /**
     * Build app start report parameters (onPause event).
     */
    static HashMap<String, Object> buildOnPauseParams() {
        return buildParams("onPause", null);
    }

    /**
     * Build app start report parameters (onDestroy event).
     */
    static HashMap<String, Object> buildOnDestroyParams() {
        return buildParams("onDestroy", null);
    }

    /**
     * Build role report parameters for login/create/action.
     */
    static HashMap<String, Object> buildRoleParams(String action, int serverId, int actorId,
            String actorName, int actorLevel, String user, String extra) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("APPID", AppConfig.getAppId());
        params.put("ServerID", serverId);
        params.put("ActorID", actorId);
        params.put("ActorName", actorName);
        params.put("ActorLevel", actorLevel);
        params.put("User", user);
        params.put("PID", AppConfig.getPid());
        // true asks for the first non-loopback IPv4 address, or an empty string when none is
        // found.
        params.put("IP", getLocalIp(true));
        params.put("MAC", getMacAddress());
        params.put("UUID", SdkUtils.getDeviceInfo());
        params.put("RADID", AppConfig.getRadid());
        params.put("RSID", AppConfig.getRsid());
        params.put("LoginTime", SdkUtils.getTimestamp());
        params.put("Action", action);

        JSONObject extInfo = new JSONObject();
        try {
            if (extra != null) {
                // Pairs that do not split into exactly two parts are dropped: "lv=5;vip=2" gives
                // {"lv":"5","vip":"2"}, while "a=b=c" and "flag=" are ignored, the latter because
                // split drops the trailing empty part.
                for (String kv : extra.split(";")) {
                    if (kv != null) {
                        String[] parts = kv.split("=");
                        if (parts.length == 2 && parts[0] != null && parts[1] != null) {
                            extInfo.put(parts[0], parts[1]);
                        }
                    }
                }
            }
            // Written after the caller's pairs, so sdkver and _androidid override same-named keys
            // from extra. The simulator flag is added only when isEmulator() is true.
            extInfo.put("sdkver", "1.1.5");
            extInfo.put("_androidid", SdkUtils.getAndroidId());
            if (SdkInternal.getInstance().isEmulator()) {
                extInfo.put("simulator", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ExtInfo travels as a JSON string, not as a nested object.
        params.put("ExtInfo", extInfo.toString());
        // Signing must come after every field it reads has been put.
        params.put("Sign", signRoleParams(params));
        return params;
    }

    /**
     * Joins APPID, MAC, UUID, RADID, RSID, LoginTime, ServerID and the app key with underscores in
     * that fixed order and hashes the result with MD5; actor fields and Action are not covered by
     * the sign.
     */
    private static String signRoleParams(HashMap<String, Object> params) {
        String secret = SdkUtils.getAppKey();
        return SdkUtils.md5(TextUtils.join("_", new Object[]{
                params.get("APPID"),
                params.get("MAC"),
                params.get("UUID"),
                params.get("RADID"),
                params.get("RSID"),
                params.get("LoginTime"),
                params.get("ServerID"),
                secret
        }));
    }

    // --- Utility methods ---
    /**
     * Get the local IP address.
     * @param isIPv4 true for IPv4, false for IPv6
     */
    @SuppressLint("DefaultLocale")
    static String getLocalIp(boolean isIPv4) {
        // Returns the first matching address in the order the interfaces and their addresses are
        // enumerated; any exception, including a null interface list, ends the search with an
        // empty string.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // An address is treated as IPv4 when its text holds no colon.
                        boolean isIPv4Addr = sAddr.indexOf(':') < 0;
                        if (isIPv4) {
                            if (isIPv4Addr) return sAddr;
                        } else {
                            if (!isIPv4Addr) {
                                // IPv6 scope suffixes are cut at '%', so "fe80::a1%wlan0" becomes
                                // "FE80::A1".
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Build common report parameters for general events, one event at a time, as they share cachedParams.
     */
    private static synchronized HashMap<String, Object> buildParams(String action, String extra) {
        // The fields set in this block come from app config and the device build and are filled
        // only on the first call; later calls reuse them.
        if (cachedParams == null) {
            synchronized (ReportParams.class) {
                cachedParams = new HashMap<>();
                cachedParams.put("APPID", AppConfig.getAppId());
                cachedParams.put("OS", "Android");
                cachedParams.put("MOD", android.os.Build.MODEL);
                cachedParams.put("VER", android.os.Build.VERSION.RELEASE);
                cachedParams.put("UUID", SdkUtils.getDeviceInfo());
                cachedParams.put("RADID", AppConfig.getRadid());
                cachedParams.put("RSID", AppConfig.getRsid());
                cachedParams.put("PID", AppConfig.getPid());
            }
        }
        // ExtInfo is rebuilt on each call, so extras from one event never carry into the next.
        JSONObject extInfo = new JSONObject();
        try {
            if (extra != null) {
                for (String kv : extra.split(";")) {
                    if (kv != null) {
                        String[] parts = kv.split("=");
                        if (parts.length == 2 && parts[0] != null && parts[1] != null) {
                            extInfo.put(parts[0], parts[1]);
                        }
                    }
                }
            }
            extInfo.put("sdkver", "1.1.5");
            extInfo.put("_androidid", SdkUtils.getAndroidId());
            // action must not be null, since equals is called on it; only onCreate adds the start
            // count.
            if (action.equals("onCreate")) {
                extInfo.put("startNum", AppConfig.getStartCount());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cachedParams.put("ExtInfo", extInfo.toString());
        // StartTime and MAC must be in the map before buildSign runs, because it reads them from
        // cachedParams.
        cachedParams.put("StartTime", SdkUtils.getTimestamp());
        cachedParams.put("MAC", getMacAddress());
        cachedParams.put("Location", getLocation());
        cachedParams.put("ConnType", getNetworkType());
        cachedParams.put("Sign", buildSign());
        cachedParams.put("action", action);
        cachedParams.put("imei1", SdkUtils.getImei1());
        cachedParams.put("imei2", SdkUtils.getImei2());
        String adId = SdkInternal.advertisingId;
        // A null or empty advertising id is sent as an empty string.
        if (TextUtils.isEmpty(adId)) adId = "";
        cachedParams.put("advertising_id", adId);
        cachedParams.put("android_id", SdkUtils.getAndroidId());
        if ("onPause".equals(action) || "onDestroy".equals(action)) {
            cachedParams.put("AppOnline", SdkInternal.appOnlineTime);
            cachedParams.put("GameOnline", SdkInternal.gameOnlineTime);
            // ActorID is added only once the login timer has started; after that it is never
            // removed from the shared map.
            if (SdkInternal.getInstance().loginTimerStarted) {
                cachedParams.put("ActorID", RecordStore.getRecordId());
            }
        }
        // Returns a copy so a map already queued for sending is not changed when the next event
        // overwrites cachedParams.
        return new HashMap<>(cachedParams);
    }

    /**
     * MD5 of PID, APPID, OS, MOD, VER, MAC, UUID, RADID, RSID, StartTime and the app key joined
     * with underscores, all read from cachedParams, so it works only inside buildParams after
     * those keys are set.
     */
    private static String buildSign() {
        String secret = SdkUtils.getAppKey();
        return SdkUtils.md5(TextUtils.join("_", new Object[]{
                cachedParams.get("PID"),
                cachedParams.get("APPID"),
                cachedParams.get("OS"),
                cachedParams.get("MOD"),
                cachedParams.get("VER"),
                cachedParams.get("MAC"),
                cachedParams.get("UUID"),
                cachedParams.get("RADID"),
                cachedParams.get("RSID"),
                cachedParams.get("StartTime"),
                secret
        }));
    }

    private static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) SdkInternal.getInstance()
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            // Any available non-Wi-Fi connection is reported as 4G; no active network, or one that
            // is unavailable, gives an empty string.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "4G";
        }
        return "";
    }

    /**
     * Returns "lat,lng" with exactly four decimals and a '.' in any locale, e.g. 31.23041, 121.47
     * gives "31.2304,121.4700". Returns "0,0" when the permission is missing, there is no last
     * fix, or the lookup throws.
     */
    private static String getLocation() {
        String location = "0,0";
        if (!SdkUtils.checkPermission(SdkInternal.getInstance().getActivity(),
                SdkUtils.Permission.ACCESS_COARSE_LOCATION)) {
            Log.d("GameSDK", "permission.ACCESS_COARSE_LOCATION is not permission");
        } else {
            // Locale.US symbols keep the decimal separator a dot; the pattern always writes four
            // decimals and keeps every integer digit.
            DecimalFormat df = new DecimalFormat("#####0.0000", DecimalFormatSymbols.getInstance(Locale.US));
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            try {
                LocationManager lm = (LocationManager) SdkInternal.getInstance()
                        .getContext().getSystemService(Context.LOCATION_SERVICE);
                // Only the last cached fix of the best enabled provider for coarse, low-power
                // criteria is read; no new location update is requested.
                Location loc = lm.getLastKnownLocation(lm.getBestProvider(criteria, true));
                if (loc != null) {
                    location = df.format(loc.getLatitude()) + "," + df.format(loc.getLongitude());
                } else {
                    location = "0,0";
                }
            } catch (SecurityException se) {
                se.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SdkLog.logInfo("GameSDK", "GameSDKLocation: " + location);
        }
        return location;
    }

    static String getMacAddress() {
        WifiManager wm = (WifiManager) SdkInternal.getInstance()
                .getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // Reports whatever MAC string the Wi-Fi service returns, or an empty string when there is
        // no connection info.
        return info != null ? info.getMacAddress() : "";
    }
}

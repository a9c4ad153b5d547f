/*
 * Reads SDK settings from the app manifest's meta-data, loaded once into a shared Bundle, and
 * keeps a launch counter and two ids (Q1_Radid, Q1_Rsid) in the private "rs" preferences. The key
 * getters switch between release and debug values according to SdkInternal's debug mode. The two
 * ids resolve through a memory cache, then preferences, then the manifest; saveRadIdRsId stores
 * new values and clears the cache so the next getter rereads them. onAppStart must run before
 * getStartCount gives a real count, and on the first launch it may take both ids from the
 * clipboard.
 */
package com.q1.sdk.internal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class AppConfig {
    /**
     * Volatile so the double-checked load in getMetaData publishes a fully built Bundle to other
     * threads.
     */
    private static volatile Bundle metaData;
    private static String radId = "";
    private static String rsId = "";
    private static int startCount = 0;
    /**
     * Built at class initialisation, so this class must not be touched before SdkInternal has a
     * context.
     */
    private static SharedPreferences prefs = SdkInternal.getInstance().getContext().getSharedPreferences("rs", Context.MODE_PRIVATE);

    /**
     * Loads the meta-data once under the class lock; a missing package or a manifest without
     * meta-data both leave an empty Bundle, so callers never get null and each getter falls back
     * to its default.
     */
    private static Bundle getMetaData(){
        if (metaData == null){
            synchronized (AppConfig.class) {
                if (metaData == null) {
                    Context context = SdkInternal.getInstance().getContext();
                    try {
                        metaData = context.getPackageManager()
                                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                                .metaData;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        metaData = new Bundle();
                    }
                }
                // ApplicationInfo.metaData is null when the manifest declares no meta-data
                // entries.
                if (metaData == null) {
                    metaData = new Bundle();
                }
            }
        }
        return metaData;
    }
    public static String getDebugKey(){
        return getMetaData().getString("Q1_DEBUG");
    }

    public static int getLoginType(){
        return getMetaData().getInt("Q1_LOGIN_TYPE", -1);
    }

    public static int getPayType(){
        return getMetaData().getInt("Q1_PAY_TYPE", -1);
    }

    /**
     * When the key exists, toString accepts both string and numeric manifest values; the getString
     * fallback only runs when the key is absent, so it always yields the fixed default.
     */
    public static String getPayDebugKey(){
        if (getMetaData().containsKey("Q1_PAY_DEBUG")) {
            return getMetaData().get("Q1_PAY_DEBUG").toString();
        } else {
            return getMetaData().getString("Q1_PAY_DEBUG", "12345678");
        }
    }

    /**
     * Returns "" when the key is absent; the catch path reads the raw entry through toString
     * instead.
     */
    public static String getGoogleClientId(){
        String clientId = "";
        try {
            clientId = getMetaData().getString("Q1_Google_Client_Id", clientId);
        } catch (Exception e) {
            e.printStackTrace();
            clientId = getMetaData().get("Q1_Google_Client_Id").toString();
        }
        return clientId;
    }

    /**
     * Any exception is printed and "" is returned; FacebookLoginHelper removes "fb" from this
     * value before handing it to the Facebook SDK.
     */
    public static String getFacebookAppId(){
        String clientId = "";
        try {
            clientId = getMetaData().getString("com.facebook.sdk.ApplicationId", clientId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientId;
    }

    public static String getAppKey(){
        // Debug mode switches both the app key and the pay key to their debug values.
        if (SdkInternal.getInstance().isDebugMode()) {
            return getDebugKey();
        } else {
            return getMetaData().getString("Q1_APPKEY");
        }
    }

    public static String getPayKey(){
        if (SdkInternal.getInstance().isDebugMode()) {
            return getPayDebugKey();
        } else {
            return getMetaData().getString("Q1_PAY_KEY");
        }
    }

    /**
     * getInt yields 0 for a missing or non-int entry, so an unconfigured id becomes "0"; the int
     * getters below behave the same way.
     */
    public static String getAppId(){
        return String.valueOf(getMetaData().getInt("Q1_APPID"));
    }

    /**
     * Stays "0" until onAppStart has run in this process.
     */
    public static String getStartCount() {
        return String.valueOf(startCount);
    }

    public static int getRecommendUserId(){
        return getMetaData().getInt("Q1_RecommendUserId");
    }

    public static int getPid(){
        return getMetaData().getInt("Q1_Pid");
    }

    public static int getPuid(){
        return getMetaData().getInt("Q1_Puid");
    }


    /**
     * Lookup order: memory cache, then preferences, then the manifest string, then the manifest
     * int. With nothing configured the result is "", and the next call looks again.
     */
    public static String getRadid(){
        if(TextUtils.isEmpty(radId)) {
            radId = prefs.getString("Q1_Radid", "");
            if (TextUtils.isEmpty(radId)) {
                String id = getMetaData().getString("Q1_Radid");
                // A numeric manifest value makes getString return null, so the int form is read
                // and turned into text.
                if (id == null && getMetaData().containsKey("Q1_Radid")) {
                    id = String.valueOf(getMetaData().getInt("Q1_Radid"));
                }
                radId = id == null ? "" : id;
            }
        }

        return radId;
    }

    /**
     * Same lookup order as getRadid, using the Q1_Rsid keys.
     */
    public static String getRsid(){
        if(TextUtils.isEmpty(rsId)) {
            rsId = prefs.getString("Q1_Rsid", "");
            if (TextUtils.isEmpty(rsId)) {
                String id = getMetaData().getString("Q1_Rsid");
                if (id == null && getMetaData().containsKey("Q1_Rsid")) {
                    id = String.valueOf(getMetaData().getInt("Q1_Rsid"));
                }
                rsId = id == null ? "" : id;
            }
        }

        return rsId;
    }

    /**
     * A null or empty argument leaves that id untouched; a non-empty one is committed
     * synchronously and its cache emptied so the next getter reloads it from preferences.
     */
    public static void saveRadIdRsId(String newRadId, String newRsId) {
        if(!TextUtils.isEmpty(newRadId)) {
            prefs.edit().putString("Q1_Radid", newRadId).commit();
            radId = "";
        }
        if(!TextUtils.isEmpty(newRsId)) {
            prefs.edit().putString("Q1_Rsid", newRsId).commit();
            rsId = "";
        }
    }

    public static boolean isHideMobile() {
        return getMetaData().getBoolean("Q1_HideMobile", false);
    }

    private static boolean isHideTrial() {
        return getMetaData().getBoolean("Q1_HideTrial", false);
    }

    public static boolean isHideGpfb() {
        return getMetaData().getBoolean("Q1_HideGPFB", false);
    }

    public static boolean isForceGpfb() {
        return getMetaData().getBoolean("Q1_ForceGPFB", true);
    }

    public static String getServiceAgreement() {
        return getMetaData().getString("Q1_Service_Agreement", "");
    }

    /**
     * Server value 2 enables trial whatever the manifest says, 0 disables it, and any other value
     * enables it unless Q1_HideTrial is true; for example server 1 with Q1_HideTrial true gives
     * false.
     */
    public static boolean isTrialEnabled() {
        int tryUserEnabled = ServerConfig.getTryUserEnabled();
        return tryUserEnabled == 2 || tryUserEnabled != 0 && !isHideTrial();
    }

    /**
     * Increments and commits the launch count before anything else, so the count advances even
     * when the clipboard step fails.
     */
    public static void onAppStart() {
        startCount = prefs.getInt("STARTNUM", 0);
        ++startCount;
        prefs.edit().putInt("STARTNUM", startCount).commit();
        // Any failure here, such as no current activity or a clip item without text, is printed
        // and ignored so startup continues.
        try {
            if (startCount == 1) {
                ClipboardManager clipboardManager = (ClipboardManager) SdkInternal.getInstance().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (!clipboardManager.hasPrimaryClip()) return;
                ClipData clipData = clipboardManager.getPrimaryClip();
                ClipData.Item item = clipData.getItemAt(0);
                String key = item.getText().toString();
                if (SdkUtils.isValidKeyValue(key)) {
                    // Drops the first and last characters and splits the rest on ':'; for example
                    // a validated text wrapping "a:b" gives rs = {"a", "b"}, and anything other
                    // than two parts is ignored.
                    key = key.substring(1, key.length() - 1);
                    String[] rs = key.split(":");
                    if (rs.length == 2) {
                        // Takes the pair when no radId is known yet, or when the clip's radId
                        // equals the known one and no rsId is stored; otherwise the stored pair
                        // stays. The clipboard is blanked either way once two parts were parsed.
                        if (getRadid().equals(rs[0]) && TextUtils.isEmpty(getRsid()) || TextUtils.isEmpty(getRadid())) {
                            radId = rs[0];
                            prefs.edit().putString("Q1_Radid", radId).commit();
                            rsId = rs[1];
                            prefs.edit().putString("Q1_Rsid", rsId).commit();
                        }
                        ClipData clipDataClear = ClipData.newPlainText("clear text copy", "");
                        clipboardManager.setPrimaryClip(clipDataClear);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().apply();
    }

}

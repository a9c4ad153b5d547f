/*
 * Stores one record of id, name and level in the "ri" SharedPreferences file. The getters return
 * null, -1 and 0 when nothing has been saved, and clear deletes the record.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class RecordStore {

    private static SharedPreferences prefs;
    /**
     * The preferences are fetched lazily, so the SdkInternal context must be available before the
     * first call.
     */
    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (RecordStore.class) {
                prefs = SdkInternal.getInstance().getContext().getSharedPreferences("ri", Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }

    public static void saveRecord(int id, String name, int level) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // A null or empty name writes nothing, so the previous record stays.
        if (!TextUtils.isEmpty(name)) {
            editor.putInt("rii", id);
            editor.putString("rin", name);
            editor.putInt("ril", level);
            editor.apply();
        }
    }

    public static String getRecordName() {
       return  getPrefs().getString("rin", null);
    }
    public static int getRecordLevel() {
        return  getPrefs().getInt("ril", -1);
    }
    public static int getRecordId() {
        return getPrefs().getInt("rii", 0);
    }
    public static void clear() {
        getPrefs().edit().clear().apply();
    }
}

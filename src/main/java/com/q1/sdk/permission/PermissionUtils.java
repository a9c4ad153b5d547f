/*
 * Turns permission strings into readable names for dialogs. Location, storage and phone use the
 * SDK's string resources. Other permissions use the system's label, and if that fails, the text
 * after the last dot.
 */
package com.q1.sdk.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import com.q1.sdk.internal.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Readable names of the permissions, each named once (location, storage and phone come from
     * the SDK's strings; others from the system's label, else the permission's last segment).
     */
    public static List<String> getPermissionNames(Context context, List<String> permissions) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty result rather than an exception.
        if (permissions == null) {
            return names;
        }
        for (String permission : permissions) {
            String name = getPermissionName(context, permission);
            // Empty names are skipped and duplicates removed, so coarse and fine location show as
            // one name.
            if (!TextUtils.isEmpty(name) && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    private static String getPermissionName(Context context, String permission) {
        String key = null;
        if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            key = "q1_permission_name_location";
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            key = "q1_permission_name_storage";
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            key = "q1_permission_name_phone";
        }
        if (key != null) {
            int resId = ResourceIds.stringOf(key);
            // A resource id of 0 is treated as a missing string, and the lookup falls through to
            // the system label.
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        try {
            PackageManager pm = context.getPackageManager();
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            CharSequence label = info.loadLabel(pm);
            // A label equal to the permission string itself is no more readable, so it is
            // rejected.
            if (!TextUtils.isEmpty(label) && !permission.contentEquals(label)) {
                return label.toString();
            }
        } catch (Exception ignored) {
        }
        // For example, "android.permission.CAMERA" becomes "CAMERA". With no dot, lastIndexOf
        // gives -1 and the whole string is kept.
        return permission.substring(permission.lastIndexOf('.') + 1);
    }
}

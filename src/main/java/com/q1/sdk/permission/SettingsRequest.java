/*
 * Opens the application-details settings page for this package. When an activity can be found, the
 * page is started through PermissionFragment, so the onComeback callback runs once the user leaves
 * settings.
 */
package com.q1.sdk.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where the user can grant a permission that was
 * denied for good, and says when the user comes back.
 */
public class SettingsRequest {

    public interface SettingsCallback {
        void onSettingsReturned();
    }

    private final Context context;
    private SettingsCallback callback;

    SettingsRequest(Context context) {
        this.context = context;
    }

    public SettingsRequest onComeback(SettingsCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        // The "package" scheme with this app's package name selects this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        Activity activity = PermissionFragment.findActivity(context);
        if (activity == null) {
            // no activity to come back to: open the page on its own
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        PermissionFragment.openSettings(activity, intent, new Runnable() {
            @Override
            public void run() {
                // callback is read when the user returns, so the onComeback value in place at that
                // moment is the one used.
                if (callback != null) {
                    callback.onSettingsReturned();
                }
            }
        });
    }
}

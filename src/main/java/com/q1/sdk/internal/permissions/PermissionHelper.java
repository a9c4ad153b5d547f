/*
 * Wraps PermissionRequester's builder so SDK code can check and request a single runtime
 * permission, with every request carrying a PermissionRationale and logging its result.
 * requestPermissionUntilGranted asks again after every ordinary denial. Once the denial is
 * permanent, it shows a non-cancelable dialog whose buttons both finish the SdkInternal activity,
 * and one of them opens the app's settings screen first. requestPermission asks only once and
 * reports granted, denied or permanently denied to an optional callback. The class holds no state
 * beyond its singleton.
 */
package com.q1.sdk.internal.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.permission.PermissionAction;
import com.q1.sdk.permission.PermissionRequester;
import com.q1.sdk.permission.PermissionUtils;
import com.q1.sdk.permission.SettingsRequest;

import java.util.List;

public class PermissionHelper {
    private PermissionHelper() {
    }

    /**
     * The JVM initializes the holder class on the first getInstance call, which gives a lazily
     * created singleton without explicit locking.
     */
    private static class InstanceHolder {
        private static PermissionHelper instance = new PermissionHelper();
    }

    public static PermissionHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Checks whether the permission is granted.
     */
    public boolean hasPermission(Activity activity, String permission) {
        return PermissionRequester.hasPermissions(activity, permission);
    }

    /**
     * Requests the permission again until it is granted; shows the settings dialog
     * once it has been denied permanently.
     */
    public void requestPermissionUntilGranted(final Activity activity, final String permission) {
        // Each call builds a fresh request, and the denial handler re-enters this method, so one
        // call can chain many prompts until the user grants or chooses a permanent denial.
        PermissionRequester.with(activity)
                .runtime()
                .permission(permission)
                .rationale(new PermissionRationale())
                .onGranted(new PermissionAction<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        SdkLog.logInfo("requestPermission onAction:" + data);
                    }
                })
                .onDenied(new PermissionAction<List<String>>() {
                    @Override
                    public void onAction(@NonNull List<String> data) {
                        // A permanent denial ends the re-asking and switches to the settings
                        // dialog, while any other denial starts a new request with the same
                        // activity and permission.
                        if (PermissionRequester.hasAlwaysDeniedPermission(activity, data)) {
                            showSettingsDialog(activity, data);
                            SdkLog.logInfo("requestPermission hasAlwaysDeniedPermission onDenied:" + data);
                        } else {
                            requestPermissionUntilGranted(activity, permission);
                        }
                        SdkLog.logInfo("requestPermission onDenied:" + data);
                    }
                })
                .start();
    }

    /**
     * Requests the permission and reports the outcome to the callback.
     */
    public void requestPermission(final Activity activity, final String permission, final IQ1PermissionCallback callback) {
        // A null callback is allowed, and then the outcome reaches only the log.
        PermissionRequester.with(activity)
                .runtime()
                .permission(permission)
                .rationale(new PermissionRationale())
                .onGranted(new PermissionAction<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        SdkLog.logInfo("requestPermission onAction:" + data);
                        if (callback != null) {
                            callback.onGranted();
                        }
                    }
                })
                .onDenied(new PermissionAction<List<String>>() {
                    @Override
                    public void onAction(@NonNull List<String> data) {
                        // Exactly one of onAlwaysDenied or onDenied fires per denial, chosen by
                        // whether PermissionRequester reports the denied list as permanently
                        // denied.
                        if (PermissionRequester.hasAlwaysDeniedPermission(activity, data)) {
                            SdkLog.logInfo("requestPermission hasAlwaysDeniedPermission onDenied:" + data);
                            if (callback != null) {
                                callback.onAlwaysDenied();
                            }
                        } else {
                            if (callback != null) {
                                callback.onDenied();
                            }
                        }
                        SdkLog.logInfo("requestPermission onDenied:" + data);
                    }
                })
                .start();
    }

    public void showSettingsDialog(final Context context, List<String> data) {
        List<String> permissionNames = PermissionUtils.getPermissionNames(context, data);

        String hint = context.getResources().getString(ResourceIds.stringOf("q1_permission_setting_hint"));

        // The message is the hint, a blank line, then the readable names of the denied permissions
        // one per line; for two permissions that is hint, two newlines, name1, newline, name2.
        String message = hint + String.format("\n\n%1$s", TextUtils.join("\n", permissionNames));

        // Because of setCancelable(false), back or outside taps cannot dismiss the dialog, so the
        // user must pick a button, and both finish the activity SdkInternal reports, which need
        // not be the context passed in.
        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(ResourceIds.stringOf("q1_permission_setting_title"))
                .setMessage(message)
                .setPositiveButton(ResourceIds.stringOf("q1_permission_setting_dialog"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(context);
                        SdkInternal.getInstance().getActivity().finish();
                    }
                })
                .setNegativeButton(ResourceIds.stringOf("q1_permission_setting_exit"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SdkInternal.getInstance().getActivity().finish();
                    }
                })
                .create()
                .show();
    }

    public void openAppSettings(Context context) {
        // Starts PermissionRequester's settings request for the given context; the return callback
        // is empty, so nothing re-checks the permission when the user comes back.
        PermissionRequester.with(context)
                .runtime()
                .setting()
                .onComeback(new SettingsRequest.SettingsCallback() {
                    @Override
                    public void onSettingsReturned() {
                        // nothing to do when the user returns from the settings screen
                    }
                })
                .start();
    }

}

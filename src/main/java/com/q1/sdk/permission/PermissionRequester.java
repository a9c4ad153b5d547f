/*
 * Builds a permission request with a fluent chain and, on API 23 and later, asks only for the
 * permissions not yet granted. start may show a rationale first, then hands the request to
 * PermissionFragment. When the fragment returns, dispatch checks the permissions again and calls
 * onGranted or onDenied. The same check also runs directly when there is nothing to ask or no way
 * to ask.
 */
package com.q1.sdk.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions: with(context).runtime().permission(p).rationale(r)
 * .onGranted(a).onDenied(a).start(), or runtime().setting().onComeback(c).start() for the
 * settings screen.
 */
public class PermissionRequester {

    /**
     * Shown before asking again for permissions the user turned down once: the user either goes
     * on (execute) or gives up (cancel, which reports them denied).
     */
    public interface Rationale {
        void showRationale(Context context, List<String> permissions, RequestExecutor executor);
    }

    /**
     * Given to the rationale so the user's choice can continue the request (execute) or end it
     * (cancel).
     */
    public interface RequestExecutor {
        void execute();

        void cancel();
    }

    private final Context context;

    private PermissionRequester(Context context) {
        this.context = context;
    }

    public static PermissionRequester with(Context context) {
        return new PermissionRequester(context);
    }

    public RuntimeRequest runtime() {
        return new RuntimeRequest(context);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Checks against this process's own pid and uid. An empty argument list returns true.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when one of the denied permissions is still denied and the system will no longer ask
     * for it ("don't ask again"): only the settings screen can grant it then.
     */
    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
        // Before API 23 there is no runtime prompt and so no state in which the system refuses to
        // ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (String permission : deniedPermissions) {
            // shouldShowRequestPermissionRationale also returns false for a permission never
            // requested, so call this only after a request has been denied.
            if (!hasPermissions(activity, permission) && !activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static class RuntimeRequest {
        private final Context context;
        private final List<String> permissions = new ArrayList<>();
        private Rationale rationale;
        private PermissionAction<List<String>> grantedAction;
        private PermissionAction<List<String>> deniedAction;

        RuntimeRequest(Context context) {
            this.context = context;
        }

        public RuntimeRequest permission(String permission) {
            // Duplicates are dropped while the order of first addition is kept.
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
            return this;
        }

        public RuntimeRequest rationale(Rationale rationale) {
            this.rationale = rationale;
            return this;
        }

        public RuntimeRequest onGranted(PermissionAction<List<String>> action) {
            this.grantedAction = action;
            return this;
        }

        public RuntimeRequest onDenied(PermissionAction<List<String>> action) {
            this.deniedAction = action;
            return this;
        }

        public SettingsRequest setting() {
            // Shares only the context; the settings request knows nothing of the permissions
            // collected here.
            return new SettingsRequest(context);
        }

        public void start() {
            final List<String> denied = getDenied();
            final Activity activity = PermissionFragment.findActivity(context);
            // When nothing is denied, there is no activity to host the fragment, or the API is
            // older than 23, no prompt can or need be shown. The result is reported at once, as
            // granted or as denied.
            if (denied.isEmpty() || activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                dispatch();
                return;
            }
            List<String> explain = new ArrayList<>();
            for (String permission : denied) {
                // The system returns true here only for permissions the user has already turned
                // down once, so those are the ones to explain.
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    explain.add(permission);
                }
            }
            if (rationale != null && !explain.isEmpty()) {
                rationale.showRationale(context, explain, new RequestExecutor() {
                    @Override
                    public void execute() {
                        // All denied permissions are requested, not only the ones in the rationale
                        // list.
                        request(activity, denied);
                    }

                    @Override
                    public void cancel() {
                        // No request is made, so dispatch reports the still-denied permissions
                        // through onDenied.
                        dispatch();
                    }
                });
            } else {
                request(activity, denied);
            }
        }

        private void request(Activity activity, List<String> denied) {
            // The fragment calls back once the system answers, and dispatch then reads the new
            // state.
            PermissionFragment.requestPermissions(activity, denied.toArray(new String[0]), new Runnable() {
                @Override
                public void run() {
                    dispatch();
                }
            });
        }

        private List<String> getDenied() {
            // Keeps the order the permissions were added in.
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (!hasPermissions(context, permission)) {
                    denied.add(permission);
                }
            }
            return denied;
        }

        private void dispatch() {
            // For example, if CAMERA and STORAGE were requested and only STORAGE is still denied,
            // onDenied receives [STORAGE] and onGranted is not called. If neither action is set,
            // nothing happens.
            List<String> denied = getDenied();
            if (denied.isEmpty()) {
                if (grantedAction != null) {
                    // onGranted receives a copy of every requested permission, including ones
                    // granted before start.
                    grantedAction.onAction(new ArrayList<>(permissions));
                }
            } else if (deniedAction != null) {
                deniedAction.onAction(denied);
            }
        }
    }
}

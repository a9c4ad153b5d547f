/*
 * Asks the system for permissions or opens a settings screen through a headless fragment, then
 * removes itself and runs a callback. The static helpers create the fragment, put the request data
 * in plain fields and add it to the activity. onCreate then starts the request, and the result
 * callback calls done. The fields are not saved in the Bundle, so a fragment the system re-creates
 * finds onReturn null and removes itself.
 */
package com.q1.sdk.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * A view-less fragment added to the requesting activity: it asks the system for permissions (or
 * opens the settings screen) so that the answer comes back here rather than to the game's
 * activity, then removes itself and runs the follow-up.
 */
public class PermissionFragment extends Fragment {

    /**
     * These request codes let each result callback react only to the request this fragment made.
     */
    private static final int REQUEST_PERMISSIONS = 0x51;
    private static final int REQUEST_SETTINGS = 0x52;

    private String[] permissions;
    private Intent settingsIntent;
    private Runnable onReturn;

    /**
     * Walks down the ContextWrapper chain to the first Activity. It returns null for an
     * application context or any chain without an activity.
     */
    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    static void requestPermissions(Activity activity, String[] permissions, Runnable onReturn) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.onReturn = onReturn;
        attach(activity, fragment);
    }

    static void openSettings(Activity activity, Intent intent, Runnable onReturn) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.settingsIntent = intent;
        fragment.onReturn = onReturn;
        attach(activity, fragment);
    }

    private static void attach(Activity activity, PermissionFragment fragment) {
        // The fragment has no view or tag. commitAllowingStateLoss lets the add go through even
        // after the activity has saved its state.
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onReturn == null) {
            // re-created by the system after the request it made was lost: nothing waits for it
            finish();
        } else if (permissions != null) {
            // A non-null permissions array means a permission request; otherwise the fragment was
            // made by openSettings and settingsIntent is used.
            requestPermissions(permissions, REQUEST_PERMISSIONS);
        } else {
            startActivityForResult(settingsIntent, REQUEST_SETTINGS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // grantResults is ignored, because the callback re-checks the permissions itself.
            done();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            done();
        }
    }

    private void done() {
        // onReturn is cleared before running, so a second result cannot run the callback twice.
        Runnable action = onReturn;
        onReturn = null;
        // The fragment is removed before the callback runs, so the callback can start a new
        // request at once.
        finish();
        if (action != null) {
            action.run();
        }
    }

    private void finish() {
        // getFragmentManager is null once the fragment is detached, and then there is nothing to
        // remove.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}

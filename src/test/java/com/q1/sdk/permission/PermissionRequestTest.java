package com.q1.sdk.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gamehost.GameActivity;
import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.callback.IQ1PermissionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    private final StringBuilder outcome = new StringBuilder();

    /** The system's permission screen answers the request the SDK made. */
    private void answer(Activity activity, boolean grant) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestReachesTheCallback() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Q1PlatformSDK.init(activity);
        IQ1PermissionCallback callback = new IQ1PermissionCallback() {
            @Override
            public void onGranted() {
                outcome.append("granted ");
            }

            @Override
            public void onDenied() {
                outcome.append("denied ");
            }

            @Override
            public void onAlwaysDenied() {
                outcome.append("always ");
            }
        };
        Q1PlatformSDK.requestPermission(Manifest.permission.READ_PHONE_STATE, callback);
        answer(activity, false);
        Q1PlatformSDK.requestPermission(Manifest.permission.READ_PHONE_STATE, callback);
        answer(activity, true);
        assertEquals(true, Q1PlatformSDK.hasPermission(Manifest.permission.READ_PHONE_STATE));
        assertEquals("always granted ", outcome.toString());
    }
}

/*
 * Robolectric tests call the static Q1PlatformSDK entry points for sharing, invites, runtime
 * permissions, the web dialog, real-name checks, signing keys, logging, configured ids, referral
 * ids and device ids. They then check the results in the shared events list, in shadow Android
 * state and in the fake server. SdkTestBase supplies the activity, events, server, user and
 * helpers such as settle, await and guestLogin. Asynchronous SDK work is read only after settle or
 * an await loop has let it finish. Two tests write static fields of AppConfig and DeviceIdentity
 * through reflection, and only the referral test restores its changes, in a finally block.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.DeviceIdentity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.UUID;

public class ToolsJobsTest extends SdkTestBase {

    /**
     * Each outcome becomes a fixed string in events, so a test reads results by index in the order
     * the SDK calls back.
     */
    private final IQ1PermissionCallback permission = new IQ1PermissionCallback() {
        public void onGranted() {
            events.add("granted");
        }

        public void onDenied() {
            events.add("denied");
        }

        public void onAlwaysDenied() {
            events.add("always denied");
        }
    };

    /** The permissions the system was last asked for (the request screen the SDK started). */
    private String asked() {
        android.content.Intent intent = null;
        // Drains the shadow's queue of started intents and keeps the last one, because requests
        // made earlier in the same test are still queued. If nothing was started, intent stays
        // null and the lookup below throws NullPointerException.
        for (android.content.Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        // Only the first permission named in the request is returned; the key is the platform's
        // extra for the names in a permission request intent.
        return intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0];
    }

    /** The user answers the system's permission question the SDK's request fragment asked. */
    private void answer(String permission, boolean allow) {
        // Granting in the shadow application first makes later hasPermission calls agree with the
        // answer; a refusal leaves the permission ungranted.
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        // Each fragment on the activity gets the same result with the fixed request code 0x51 and
        // a one-entry array, so the test need not know which fragment asked.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            f.onRequestPermissionsResult(0x51, new String[]{permission},
                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        // Runs pending work so the callback's string is already in events when the caller reads
        // it.
        settle();
    }

    /**
     * Depth-first and root first, returning the first view of the type or null when the subtree
     * has none; for example, a dialog's decor view yields its first WebView.
     */
    private <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sharesReachTheShareCallbackButInvitesDoNot() throws Exception {
        // The sizes of SHARED and SENT are taken as baselines because those static lists may still
        // hold entries from earlier tests.
        FacebookSdk.signInAccount("fb-9", "fbtoken", "friend-1");
        int shared = ShareDialog.SHARED.size();
        int invited = GameRequestDialog.SENT.size();
        // One 4x4 image in three forms (a PNG file path, a Bitmap and the PNG bytes) exercises
        // each shareImage2FB overload.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }

        Q1PlatformSDK.shareUrl2FB("http://game.example/event", share);
        // awaitEvents(n) waits until n events exist, so each share finishes before the next starts
        // and the order in events is fixed.
        awaitEvents(1);
        Q1PlatformSDK.shareImage2FB(file.getPath(), share);
        awaitEvents(2);
        Q1PlatformSDK.shareImage2FB(bitmap, share);
        awaitEvents(3);
        Q1PlatformSDK.shareImage2FB(png.toByteArray(), share);
        awaitEvents(4);
        // The invite takes no callback, so it is observed through SENT growing by one; the events
        // assertion then shows it added nothing there.
        Q1PlatformSDK.inviteFbFriends("join me");
        await(() -> GameRequestDialog.SENT.size() == invited + 1);
        assertEquals("[shared, shared, shared, shared]", events.toString());
        assertEquals(shared + 4, ShareDialog.SHARED.size());
        assertEquals("join me", GameRequestDialog.SENT.get(GameRequestDialog.SENT.size() - 1).getMessage());

        // After sign-out the same URL share must report failure as the fifth event (index 4),
        // carrying code 3002.
        FacebookSdk.signOutAccount();
        Q1PlatformSDK.shareUrl2FB("http://game.example/event", share);
        awaitEvents(5);
        assertEquals("share failed 3002", events.get(4));
    }

    @Test
    public void permissionsAreAskedAndAnswered() {
        String phone = Manifest.permission.READ_PHONE_STATE;
        assertFalse(Q1PlatformSDK.hasPermission(phone));
        // The request must start the system request screen; asked() reads which permission it
        // named, and answer() plays the user's reply.
        Q1PlatformSDK.requestPermission(phone, permission);
        settle();
        assertEquals(phone, asked());
        answer(phone, true);
        assertEquals("granted", events.get(0));
        assertTrue(Q1PlatformSDK.hasPermission(phone));

        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        Q1PlatformSDK.requestPermission(storage, permission);
        settle();
        // For this single refusal the expected event is "always denied", not "denied".
        answer(storage, false);
        assertEquals("always denied", events.get(1));

        // asked until granted: once always denied, the settings hint shows
        String location = Manifest.permission.ACCESS_COARSE_LOCATION;
        // requestPermissionForce takes no callback, so after the refusal only the showing alert
        // dialog is checked.
        Q1PlatformSDK.requestPermissionForce(location);
        settle();
        answer(location, false);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The last request started must name storage; asked() drains every queued intent, so only
        // the newest request counts.
        Q1PlatformSDK.setPermission();
        settle();
        assertEquals(storage, asked());
    }

    @Test
    public void openUrlShowsThePageInTheWebDialog() {
        Q1PlatformSDK.openUrl("http://game.example/notice");
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is matched by its simple class name, and it must also be showing.
        assertTrue(dialog.getClass().getSimpleName().equals("WebDialog") && dialog.isShowing());
        // Searching the decor view finds the WebView wherever the dialog's layout puts it.
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("http://game.example/notice", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void idAuthRecordsTheRealNameAndIsIdAuthTellsIt() {
        guestLogin();
        assertFalse(Q1PlatformSDK.isIdAuth());
        Q1PlatformSDK.idAuth(true);
        settle();
        // The fields are found by resource name and filled in before confirm; await then polls
        // isIdAuth because the submission completes asynchronously.
        View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) page.findViewById(id("q1idauth_name"))).setText("Lin Mei");
        ((TextView) page.findViewById(id("q1idauth_id"))).setText("A123456789");
        page.findViewById(id("q1idauth_confirm")).performClick();
        await(Q1PlatformSDK::isIdAuth);
        assertTrue(Q1PlatformSDK.isIdAuth());
        assertEquals("A123456789", server.account(user.getUserId()).getIdCardNo());
    }

    private int id(String name) {
        // getIdentifier returns 0 when the activity's package has no id resource with that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    @Test
    public void setDebugSwitchesTheKeysTheRequestsAreSignedWith() {
        Q1PlatformSDK.setDebug(true);
        assertEquals("sample-debug-app-key", Q1PlatformSDK.appKey());
        guestLogin();
        java.util.Map<String, String> sent = server.requestsTo("MUserLogOnV2").get(0);
        // The expected sign is the MD5 of GameID, UUID, time and the debug key joined in that
        // order, rebuilt from the parameters the fake server recorded for the first MUserLogOnV2
        // request.
        assertEquals(SdkTestBase.md5(sent.get("GameID") + sent.get("UUID") + sent.get("time") + "sample-debug-app-key"),
                sent.get("sign"));
        // Switching back must restore the release key.
        Q1PlatformSDK.setDebug(false);
        assertEquals("sample-app-key", Q1PlatformSDK.appKey());
    }

    @Test
    public void setLogcatTurnsTheSdkLogOnAndOff() {
        Q1PlatformSDK.setLogcat(false);
        ShadowLog.clear();
        Q1PlatformSDK.startEvent("quiet", "a=1");
        // Each startEvent adds one start log, taking the server's count to 3 and then 4, so the
        // request is known to be sent before the log tag is read.
        await(() -> server.startLogs().size() == 3);
        // The log was cleared first, so only output from the quiet call could appear under this
        // tag.
        assertTrue(ShadowLog.getLogsForTag("RequestFactory").isEmpty());
        Q1PlatformSDK.setLogcat(true);
        Q1PlatformSDK.startEvent("loud", "a=1");
        await(() -> server.startLogs().size() == 4);
        assertFalse(ShadowLog.getLogsForTag("RequestFactory").isEmpty());
        Q1PlatformSDK.setLogcat(false);
    }

    @Test
    public void settingsAndIdsComeFromTheManifestAndTheDevice() {
        // All five values are compared as one joined string, so a mismatch shows them side by
        // side.
        assertEquals("1001 sample-app-key 3001 1 2001", Q1PlatformSDK.appId() + " " + Q1PlatformSDK.appKey() + " "
                + Q1PlatformSDK.recommender() + " " + Q1PlatformSDK.pid() + " " + Q1PlatformSDK.puid());
        // An empty rsid must leave the earlier rs-sample in place while radid changes to ad-2; the
        // sample pair is set again afterwards.
        Q1PlatformSDK.setRadidAndRsid("ad-2", "");
        assertEquals("ad-2 rs-sample", Q1PlatformSDK.radid() + " " + Q1PlatformSDK.rsid());
        Q1PlatformSDK.setRadidAndRsid("ad-sample", "rs-sample");
        // visitor is false before any login and true after a guest login, and uuid must match the
        // device uuid the fake server stored for that guest.
        assertFalse(Q1PlatformSDK.visitor());
        guestLogin();
        assertTrue(Q1PlatformSDK.visitor());
        assertEquals(server.account(user.getUserId()).getDeviceUuid(), Q1PlatformSDK.uuid());
        assertFalse(Q1PlatformSDK.isEmulator());
    }

    /**
     * getDeclaredField finds a field of any visibility declared on that exact class; setAccessible
     * lets the test read and write private statics, which is why callers pass null as the
     * instance.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void aFirstStartWithNoIdsSetTakesTheReferralOnTheClipboard() throws Exception {
        // Every source of the two ids is emptied: manifest meta-data, stored preferences and the
        // cached static fields, so init can only take them from the clipboard text "[ad-9:rs-9]".
        Bundle meta = (Bundle) field(AppConfig.class, "metaData").get(null);
        meta.remove("Q1_Radid");
        meta.remove("Q1_Rsid");
        ((SharedPreferences) field(AppConfig.class, "prefs").get(null)).edit().clear().commit();
        field(AppConfig.class, "radId").set(null, "");
        field(AppConfig.class, "rsId").set(null, "");
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("referral", "[ad-9:rs-9]"));
        try {
            Q1PlatformSDK.init(activity);
            settle();
            assertEquals("ad-9 rs-9", Q1PlatformSDK.radid() + " " + Q1PlatformSDK.rsid());
        } finally {
            meta.putString("Q1_Radid", "ad-sample");
            meta.putString("Q1_Rsid", "rs-sample");
            Q1PlatformSDK.setRadidAndRsid("ad-sample", "rs-sample");
        }
    }

    @Test
    public void anUnreadableSharedIdFileGivesAFreshDeviceId() throws Exception {
        // With storage permission granted the SDK can read the shared id file, which here holds
        // text that is not a UUID.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), ".q1devid.conf"))) {
            out.write("not-a-uuid");
        }
        // Clearing the preference file and the cached static field means uuid() cannot return a
        // stored id.
        activity.getSharedPreferences("q1device_id.xml", 0).edit().clear().commit();
        field(DeviceIdentity.class, "deviceUuid").set(null, null);
        String uuid = Q1PlatformSDK.uuid();
        // UUID.fromString throws on malformed input, and toString gives the canonical form, so
        // equality proves the result is a well-formed canonical UUID.
        assertEquals(uuid, UUID.fromString(uuid).toString());
    }
}

/*
 * Shared fixture for the SDK tests. Before each test it starts the GameServer, builds a
 * GameActivity and calls init; after each test it logs out and stops the server. The login, pay
 * and share callbacks append short text events, so tests compare plain strings. Requests run on
 * RequestTask's background executor and post their results to the main looper. settle() therefore
 * alternates between running the looper and checking that executor, and await(), awaitEvents() and
 * started() are built on it.
 */
package com.q1.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gamehost.GameActivity;
import com.gamehost.server.GameServer;
import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.task.RequestTask;
import com.q1.sdk.ui.DialogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * A game activity that called Q1PlatformSDK.init against the game-server stand-in, with the SDK's
 * callbacks recorded as text ("login 1000001", "error -4 密码错误", ...).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected GameServer server;
    protected ActivityController<GameActivity> controller;
    protected Activity activity;
    protected final List<String> events = new ArrayList<>();
    /**
     * Set by the latest successful login callback; null until one arrives.
     */
    protected Q1UserInfo user;

    protected final IQ1SdkLoginCallback login = new IQ1SdkLoginCallback() {
        public void onLogin(Q1UserInfo info) {
            user = info;
            events.add("login " + info.getUserId());
        }

        public void onError(int code, String message) {
            events.add("error " + code + " " + message);
        }
    };
    protected final IQ1GooglePayCallback googlePay = new IQ1GooglePayCallback() {
        public void onSuccess(String data, String signature) {
            events.add("paid");
        }

        public void onFailure(int code, String message) {
            events.add("unpaid " + code);
        }
    };
    protected final IQ1SdkShareCallback share = new IQ1SdkShareCallback() {
        public void onShareSuccess() {
            events.add("shared");
        }

        public void onShareFailure(int code, String message) {
            events.add("share failed " + code);
        }
    };

    @Before
    public void startSdk() throws Exception {
        // The dialog stack is static, so dialogs from the previous test would otherwise still be
        // in it.
        DialogManager.dialogStack.clear();
        server = GameServer.start();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        Q1PlatformSDK.init(activity);
        settle();
    }

    @After
    public void stopSdk() {
        // Logout and the debug reset clear SDK-wide state that outlives the activity; the server
        // is stopped last.
        Q1PlatformSDK.logout();
        Q1PlatformSDK.setDebug(false);
        server.stop();
    }

    /** Waits for the SDK's background requests and runs what they post to the main thread. */
    protected void settle() {
        // The cast relies on the SDK's executor being a ThreadPoolExecutor, whose active count and
        // queue are read below.
        ThreadPoolExecutor background = (ThreadPoolExecutor) RequestTask.backgroundExecutor;
        // Ends after three quiet rounds in a row or after 1000 rounds; each round sleeps 10 ms, so
        // it runs about 10 s at most.
        for (int quiet = 0, i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = background.getActiveCount() == 0 && background.getQueue().isEmpty();
            // Any busy round resets the count, since a finishing task may post more work to the
            // main looper.
            quiet = idle ? quiet + 1 : 0;
            sleep();
        }
    }

    /** Settles until the condition holds (requests and reports finish on other threads). */
    protected void await(BooleanSupplier condition) {
        // At most 300 settles; it returns without failing if the condition never holds, and the
        // test's own assertions then fail.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
        }
        // One more settle after the condition holds lets work posted alongside it finish.
        settle();
    }

    /** Settles until the SDK's callbacks have recorded n events. */
    protected void awaitEvents(int n) {
        await(() -> events.size() >= n);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected Q1UserInfo guestLogin() {
        Q1PlatformSDK.guestLogin(login);
        await(() -> user != null);
        return user;
    }

    /** The activity the SDK started for the request code (earlier starts are passed over). */
    protected Intent started(int requestCode) {
        for (int i = 0; i < 300; i++) {
            ShadowActivity.IntentForResult r;
            // Each call takes the next recorded start and drops it, so starts for other request
            // codes are used up and lost.
            while ((r = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (r.requestCode == requestCode) {
                    return r.intent;
                }
            }
            settle();
        }
        throw new AssertionError("nothing started for " + requestCode);
    }

    protected static String md5(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger with sign 1 reads the digest as positive, and %032x keeps leading zeros,
            // giving 32 lowercase hex digits.
            return String.format("%032x", new java.math.BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

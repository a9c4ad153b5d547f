/*
 * Builds, before each test, a fresh game server, a GameActivity and an initialised Q1PlatformSDK,
 * and gives UI tests helpers that drive the SDK's dialogs by resource id name. startSdk calls
 * configure() after the server starts but before the activity is built and init runs, so a
 * subclass's server settings are in place when init reads them. Any step that may start a
 * background request ends in settle(), which alternates idling the main looper with polling
 * RequestTask's executor until it stays empty. login() chains the helpers through the entry page
 * and the account page, and loginCallback leaves the outcome in loggedIn or in errorCode and
 * errorMessage.
 */
package com.q1.sdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gamehost.GameActivity;
import com.gamehost.server.GameServer;
import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.task.RequestTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A game activity that has called Q1PlatformSDK.init against the game-server stand-in; helpers
 * find the latest dialog's views by their resource names, type, click and wait for the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UiTestBase {

    protected GameServer server;
    protected Activity activity;
    /**
     * Starts null in each test, because JUnit builds a new instance per test method; only onLogin
     * sets it.
     */
    protected Q1UserInfo loggedIn;
    /**
     * Stays zero until onError runs; a successful login leaves both error fields untouched.
     */
    protected int errorCode;
    protected String errorMessage;

    protected final IQ1SdkLoginCallback loginCallback = new IQ1SdkLoginCallback() {
        @Override
        public void onLogin(Q1UserInfo userInfo) {
            loggedIn = userInfo;
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
            errorMessage = message;
        }
    };

    @Before
    public void startSdk() throws Exception {
        // DialogManager's stack and loading dialog are static, so without this reset page() and
        // view() could find pages left over from an earlier test.
        DialogManager.dialogStack.clear();
        DialogManager.loadingDialog = null;
        server = GameServer.start();
        configure();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Q1PlatformSDK.init(activity);
        // Lets init's background requests and their main-thread callbacks finish, so each test
        // begins after init has completed.
        settle();
    }

    /** Server settings a test needs before init reads the config. */
    protected void configure() {
    }

    @After
    public void stopSdk() {
        DialogManager.dismissAllPages();
        DialogManager.dismissLoading();
        server.stop();
    }

    /** Waits for the SDK's background requests and runs what they post to the main thread. */
    protected void settle() {
        // The cast is needed for getActiveCount and getQueue; it throws ClassCastException if the
        // executor is some other kind.
        ThreadPoolExecutor background = (ThreadPoolExecutor) RequestTask.backgroundExecutor;
        int quiet = 0;
        // Stops after six idle checks in a row or 2000 passes. A busy pass resets the count, so a
        // request posted by a main-thread callback keeps it waiting. The quiet tail takes about 6
        // × 2 ms = 12 ms; an executor that never goes idle ends the loop after roughly 2000 × 5 ms
        // = 10 s, and the method returns without failing.
        for (int i = 0; i < 2000 && quiet < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = background.getActiveCount() == 0 && background.getQueue().isEmpty();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(idle ? 2 : 5);
            } catch (InterruptedException e) {
                // Wrapped as unchecked, so the helpers that call settle need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    protected Dialog top() {
        return ShadowDialog.getLatestDialog();
    }

    /** The page shown on top of DialogManager's stack. */
    protected BaseFragment page() {
        // Assumes the stack is not empty and that its top entry is a FragmentPagerDialog;
        // otherwise this line throws.
        return ((FragmentPagerDialog) DialogManager.dialogStack.peek()).getPage();
    }

    protected View view(String idName) {
        // getIdentifier gives 0 for an unknown name, and no view carries id 0, so a misspelt name
        // ends in the AssertionError below.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog latest = top();
        // The latest dialog is searched when it is showing and is not the loading dialog.
        // Otherwise the page on top of DialogManager's stack is searched, for example while a
        // LoadingDialog covers that page. With an empty stack the latest dialog is used whatever
        // its state, and a null one throws NullPointerException.
        boolean onTop = latest != null && latest.isShowing() && !(latest instanceof LoadingDialog);
        View view = (onTop || DialogManager.dialogStack.isEmpty() ? latest : DialogManager.dialogStack.peek()).findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + idName);
        }
        return view;
    }

    protected String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    protected void type(String idName, String value) {
        View view = view(idName);
        // Q1PasswordInput gets its own branch and its own setText; a view that is neither type
        // fails the TextView cast.
        if (view instanceof Q1PasswordInput) {
            ((Q1PasswordInput) view).setText(value);
        } else {
            ((TextView) view).setText(value);
        }
    }

    protected void click(String idName) {
        View view = view(idName);
        // performClick returns false when no click listener is attached, so a button with no
        // handler fails the test instead of doing nothing unnoticed.
        if (!view.performClick()) {
            throw new AssertionError("nothing happens on " + idName);
        }
        // Settling here means the next view() lookup sees whatever dialog the click opened.
        settle();
    }

    protected String string(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void login(String name, String password) {
        // The entry page must be showing before its button can be found, so the login call is
        // settled first. The typed values go out only on q1login_login's click, whose settle lets
        // the result reach loginCallback.
        Q1PlatformSDK.login(loginCallback);
        settle();
        click("q1entry_login");
        type("q1login_account", name);
        type("q1login_pwd", password);
        click("q1login_login");
    }
}

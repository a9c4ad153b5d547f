/*
 * Login and lifecycle tests built on the SdkTestBase fixture, where init has already run once.
 * They drive guest, account, Google and Facebook logins and account binding through Q1PlatformSDK.
 * Sign-in screens are answered with onActivityResult on request code 8736. Each test then compares
 * the recorded callback events with the GameServer's accounts. Start logs are read back as a
 * space-separated action list to check the order of lifecycle reports.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.gamehost.server.GameServer;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.internal.EncodingUtil;
import com.q1.sdk.internal.LoginPrefs;
import com.q1.sdk.internal.ServerConfig;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;
import com.q1.sdk.internal.task.ApiErrorHandler;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class LoginJobsTest extends SdkTestBase {

    /**
     * Joins every start log's action with a trailing space, e.g. "onStart onCreate onStart ",
     * which is why the endsWith checks include the final space.
     */
    private String actions() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> log : server.startLogs()) {
            sb.append(log.get("action")).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void initLoadsConfigCountsTheStartAndReportsTheLifecycle() throws Exception {
        server.setConfig("GJ_TryUserBindBeforePay", "1");
        Q1PlatformSDK.init(activity);
        // The fixture's init left the first onStart and onCreate, and this second init adds
        // another onStart, so entries 0 and 2 are both starts.
        await(() -> ServerConfig.getBindBeforePay() == 1 && actions().contains("onStart onCreate onStart"));
        assertEquals(1, ServerConfig.getBindBeforePay());
        List<Map<String, String>> starts = server.startLogs();
        int first = Integer.parseInt(new org.json.JSONObject(starts.get(0).get("ExtInfo")).getString("startNum"));
        int second = Integer.parseInt(new org.json.JSONObject(starts.get(2).get("ExtInfo")).getString("startNum"));
        // startNum counts starts, so the second start reports exactly one more than the first,
        // e.g. 4 then 5.
        assertEquals(first + 1, second);

        // stop() reports nothing of its own: the expected tail has no entry between the last
        // onPause and onDestroy.
        controller.pause().resume().pause().stop().destroy();
        await(() -> actions().endsWith("onPause onResume onPause onDestroy "));
        assertTrue(actions(), actions().endsWith("onPause onResume onPause onDestroy "));
    }

    @Test
    public void guestLoginGivesTheDeviceAccountsSession() {
        guestLogin();
        GameServer.Account guest = server.deviceAccount(Q1PlatformSDK.uuid());
        // events[0] is the first callback of this test, since the fixture's init records none.
        assertEquals("login " + guest.getUserId(), events.get(0));
        assertEquals(guest.getSession(), user.getSession());
        assertEquals(Q1PlatformSDK.pid(), user.getPid());
        assertTrue(Q1PlatformSDK.visitor());

        Q1PlatformSDK.logout();
        assertFalse(Q1PlatformSDK.visitor());
    }

    @Test
    public void accountLoginKeepsTheRememberChoiceAndTheHistoryTakesALoginWithoutPassword() {
        server.addAccount("keeper", EncodingUtil.encode("secret1"));
        // The last argument, true, is the remember choice checked below through LoginPrefs.
        UserApi.login("keeper", "secret1", new DefaultCallback(), new ApiErrorHandler(), true);
        await(() -> !server.requestsTo("MUserLogOnV2").isEmpty());
        // not a first login: the choice, not the first-login flag, is the saved login state
        assertTrue(LoginPrefs.getInstance().isLoggedIn());

        // A login saved with a null password still puts that name first in the account history.
        LoginPrefs.getInstance().saveLogin("nopass", null, false);
        assertEquals("nopass", AccountHistoryDao.getInstance().getAll().get(0).getAccountName());
    }

    @Test
    public void googleLoginUsesTheSignInScreensAccount() {
        Q1PlatformSDK.googleLogin(login);
        started(8736);
        // A cancelled sign-in with no data reaches the login callback as an error whose text
        // starts with 12501.
        Q1PlatformSDK.onActivityResult(8736, Activity.RESULT_CANCELED, null);
        awaitEvents(1);
        assertTrue(events.get(0), events.get(0).startsWith("error 12501 "));

        Q1PlatformSDK.googleLogin(login);
        started(8736);
        // The sign-in result carries id, email and token, and the server maps the open id g-42 to
        // an account.
        Q1PlatformSDK.onActivityResult(8736, Activity.RESULT_OK,
                GoogleSignIn.newSignInResult("g-42", "g42@example.com", "gtoken"));
        awaitEvents(2);
        GameServer.Account account = server.accountByOpenId(GameServer.GOOGLE, "g-42");
        assertEquals("login " + account.getUserId(), events.get(1));
        assertEquals(1, user.getLoginType());
    }

    @Test
    public void facebookLoginUsesTheSignedInAccount() {
        // With no signed-in Facebook account, the login ends at once as a cancel and needs no
        // screen to be answered.
        FacebookSdk.signOutAccount();
        Q1PlatformSDK.facebookLogin(login);
        awaitEvents(1);
        assertEquals("error 2002 Cancel", events.get(0));

        FacebookSdk.signInAccount("fb-7", "fbtoken");
        Q1PlatformSDK.facebookLogin(login);
        awaitEvents(2);
        assertEquals("login " + server.accountByOpenId(GameServer.FACEBOOK, "fb-7").getUserId(), events.get(1));
    }

    @Test
    public void facebookLoginWorksAfterAnInitThatFirstInitialisedTheFacebookSdk() throws Exception {
        // a fresh start: the Facebook SDK is not initialised yet and no login callback is registered
        Field initialized = FacebookSdk.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Resetting both statics by reflection makes the next init do the first Facebook SDK
        // initialisation and register a new login callback.
        initialized.set(null, false);
        Field callback = LoginManager.class.getDeclaredField("callback");
        callback.setAccessible(true);
        callback.set(LoginManager.getInstance(), null);
        Q1PlatformSDK.init(activity);
        FacebookSdk.signInAccount("fb-6", "fbtoken");
        // Clearing the current token makes the login go through the signed-in account instead of a
        // cached token.
        AccessToken.setCurrentAccessToken(null);
        Q1PlatformSDK.facebookLogin(login);
        awaitEvents(1);
        // Exactly one event, so the login is delivered once with no duplicate.
        assertEquals(1, events.size());
        assertEquals("login " + server.accountByOpenId(GameServer.FACEBOOK, "fb-6").getUserId(), events.get(0));
    }

    @Test
    public void userBindTiesFacebookAndGoogleToTheGuest() {
        final StringBuilder bound = new StringBuilder();
        Q1PlatformSDK.setQ1SDKListener(new Q1SDKListener() {
            @Override
            public void onBindSuccess(String openInfo) {
                // Each bind success appends its info and a '|', so binds are counted by splitting.
                bound.append(openInfo).append('|');
            }
        });
        guestLogin();
        FacebookSdk.signInAccount("fb-8", "fbtoken");
        AccessToken.setCurrentAccessToken(null);
        // Bind 1 goes through the signed-in Facebook account without a screen; bind 2 opens the
        // Google sign-in screen on request code 8736.
        Q1PlatformSDK.userBind(1);
        await(() -> bound.length() > 0);
        Q1PlatformSDK.userBind(2);
        started(8736);
        Q1PlatformSDK.onActivityResult(8736, Activity.RESULT_OK,
                GoogleSignIn.newSignInResult("g-8", "g8@example.com", "gtoken"));
        await(() -> bound.toString().split("\\|").length == 2);

        GameServer.Account guest = server.account(user.getUserId());
        assertEquals("fb-8", guest.getOpenIds().get(GameServer.FACEBOOK));
        assertEquals("g-8", guest.getOpenIds().get(GameServer.GOOGLE));
        String[] infos = bound.toString().split("\\|");
        assertEquals(2, infos.length);
        // The second bind's info names both open ids, so it reflects every binding the guest holds
        // after the Google bind.
        assertTrue(infos[1], infos[1].contains("g-8") && infos[1].contains("fb-8"));
        assertNotNull(server.accountByOpenId(GameServer.GOOGLE, "g-8"));
    }
}

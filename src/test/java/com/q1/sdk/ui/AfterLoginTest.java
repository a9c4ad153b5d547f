/*
 * UI tests for pages the SDK shows once a login has succeeded: the real-name form, the bind offer
 * after a first guest login, and the path taken when a Google account picked for binding already
 * owns a game account. Tests drive the pages through UiTestBase helpers (click, type, page, text,
 * toast, view) and finally check the fake server's accounts and DialogManager.dialogStack.
 * Manifest values changed for a test are put back in finally blocks so later tests see the
 * defaults.
 */
package com.q1.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.internal.AppConfig;

import org.junit.Test;

import java.lang.reflect.Field;

public class AfterLoginTest extends UiTestBase {

    /**
     * Returns AppConfig's static manifest bundle itself, so edits reach the SDK directly; it is
     * package-visible so EntryPageTest can reuse it.
     */
    static Bundle metaData() throws Exception {
        Field field = AppConfig.class.getDeclaredField("metaData");
        field.setAccessible(true);
        return (Bundle) field.get(null);
    }

    private void quickStart() {
        Q1PlatformSDK.login(loginCallback);
        settle();
        click("q1entry_quickstart");
    }

    private void googleSignInResult(String id) {
        Q1PlatformSDK.onActivityResult(8736, Activity.RESULT_OK, GoogleSignIn.newSignInResult(id, id + "@mail.example", "token-" + id));
        settle();
    }

    @Test
    public void idAuthChecksNameAndIdThenRecordsIt() {
        quickStart();
        Q1PlatformSDK.idAuth(true);
        settle();
        assertTrue(page() instanceof IdAuthFragment);
        // closable: the close button shows, and there is no page to go back to
        assertEquals(View.VISIBLE, view("q1pager_close").getVisibility());
        assertEquals(View.INVISIBLE, view("q1pager_back").getVisibility());
        // Confirm checks the name before the id: an empty form gives the name hint, and a filled
        // name with an empty id gives the id hint.
        click("q1idauth_confirm");
        assertEquals(string("q1_hint_name_empty"), toast());
        type("q1idauth_name", "张三");
        click("q1idauth_confirm");
        assertEquals(string("q1_hint_id_empty"), toast());
        type("q1idauth_id", "110101199001011234");
        click("q1idauth_confirm");
        assertTrue(Q1PlatformSDK.isIdAuth());
        assertEquals("110101199001011234", server.accounts().get(0).getIdCardNo());
        // After a successful submit, every page dialog must be closed.
        assertTrue(DialogManager.dialogStack.isEmpty());
    }

    @Test
    public void firstGuestLoginOffersBinding() {
        // init runs again after the config change so the SDK reads the new bind-tip setting before
        // the login.
        server.setConfig("GJ_TryUserBindTip", "1");
        Q1PlatformSDK.init(activity);
        settle();
        quickStart();
        assertTrue(page() instanceof VisitorLoginHintPage);
        click("q1visitorhint_confirm");
        assertTrue(page() instanceof AccountDialogPage);
    }

    @Test
    public void googleIdBoundElsewhereOffersToLogInToThatAccount() throws Exception {
        // a Google account that already has its own game account
        Q1PlatformSDK.login(loginCallback);
        settle();
        click("q1google_login");
        googleSignInResult("g-200");
        // This first login creates the account that owns g-200; its user id is kept for the final
        // comparison.
        int googleUser = loggedIn.getUserId();

        server.setConfig("GJ_TryUserBindTip", "1");
        Q1PlatformSDK.init(activity);
        settle();
        // Login type 2 makes quick start show the second hint page with a Google option; finally
        // restores type 1 even if quick start throws.
        metaData().putInt("Q1_LOGIN_TYPE", 2);
        try {
            quickStart();
        } finally {
            metaData().putInt("Q1_LOGIN_TYPE", 1);
        }
        assertTrue(page() instanceof VisitorLoginHint2Page);
        click("q1visitorhint_google");
        googleSignInResult("g-200");

        assertTrue(page() instanceof BindedHintPage);
        assertTrue(text("q1visitorhint_txt_content").contains("Google"));
        click("q1visitorhint_confirm");
        assertTrue(page() instanceof LoginHintPage);
        // Cleared so that the following assertion proves a fresh login took place.
        loggedIn = null;
        click("q1loginhint_confirm");
        assertEquals(googleUser, loggedIn.getUserId());
        assertTrue(DialogManager.dialogStack.isEmpty());
        // Index 1 is the guest account made by quick start, after the Google account at index 0,
        // and it must not have gained the g-200 open id.
        assertFalse(server.accounts().get(1).getOpenIds().containsValue("g-200"));
    }
}

/*
 * UI tests for the first login page: quick start as a guest by default, the page with trial login
 * switched off, and the agreement variant chosen by login type 2 with the Google and Facebook
 * buttons hidden.
 */
package com.q1.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.q1.sdk.Q1PlatformSDK;

import android.os.Bundle;

import org.junit.Test;

public class EntryPageTest extends UiTestBase {

    @Test
    public void quickStartLogsInAsGuest() {
        Q1PlatformSDK.login(loginCallback);
        settle();
        assertTrue(page() instanceof EntryFragment);
        assertEquals(View.VISIBLE, view("q1entry_quickstart").getVisibility());
        assertEquals(View.VISIBLE, view("q1google_login").getVisibility());
        click("q1entry_quickstart");
        assertNotNull(loggedIn);
        assertTrue(server.accounts().get(0).isGuest());
        assertTrue(DialogManager.dialogStack.isEmpty());
    }

    @Test
    public void withoutTrialTheEntryPageHasNoQuickStartAndClosingItCancelsTheLogin() {
        // With trial off and init run again, quick start is GONE, and closing the page fails the
        // login with code 2002 and the cancel message.
        server.setConfig("TryUserEnable", "0");
        Q1PlatformSDK.init(activity);
        settle();
        Q1PlatformSDK.login(loginCallback);
        settle();
        assertEquals(View.GONE, view("q1entry_quickstart").getVisibility());
        click("q1pager_close");
        assertEquals(2002, errorCode);
        assertEquals(string("q1_hint_cancel_login"), errorMessage);
        assertTrue(DialogManager.dialogStack.isEmpty());
    }

    @Test
    public void otherLoginTypesShowTheAgreementEntry() throws Exception {
        Bundle meta = AfterLoginTest.metaData();
        meta.putInt("Q1_LOGIN_TYPE", 2);
        meta.putBoolean("Q1_HideGPFB", true);
        // The manifest edits are kept only while login builds the page, and finally restores them
        // before any assertion can fail.
        try {
            Q1PlatformSDK.login(loginCallback);
            settle();
        } finally {
            meta.putInt("Q1_LOGIN_TYPE", 1);
            meta.remove("Q1_HideGPFB");
        }
        assertTrue(page() instanceof EntryAgreementFragment);
        assertEquals(View.GONE, view("q1google_login").getVisibility());
        assertEquals(View.GONE, view("q1facebook_login").getVisibility());
        assertEquals(View.VISIBLE, view("q1ll_service_agreement").getVisibility());
        // The agreement link opens a titled WebDialog; closing it must leave the entry dialog on
        // top of the stack and still showing.
        click("q1agreement_text_link");
        assertTrue(top() instanceof WebDialog);
        assertEquals(View.VISIBLE, view("q1_web_title_layout").getVisibility());
        click("q1_iv_close");
        assertTrue(DialogManager.dialogStack.peek().isShowing());
    }
}

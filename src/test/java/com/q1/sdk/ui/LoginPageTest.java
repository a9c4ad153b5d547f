/*
 * UI test for the account login page: the form is checked locally, a wrong password fails through
 * the callback, and the right one logs in. On the next login the account is prefilled, and the
 * history drop-down refills both name and password.
 */
package com.q1.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.internal.EncodingUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginPageTest extends UiTestBase {

    @Test
    public void checksTheFormThenLogsInAndRemembersTheAccount() {
        int id = server.addAccount("bobby", EncodingUtil.encode("secret1"));
        // The name "ab" is refused before any request, with the edit hint toast, and the page
        // stays.
        login("ab", "secret1");
        assertEquals(string("Q1_Tips_UserInfo_Edit"), toast());
        assertTrue(page() instanceof LoginFragment);

        type("q1login_account", "bobby");
        type("q1login_pwd", "wrong12");
        click("q1login_login");
        // The wrong password reaches the callback as code -4 with its mapped message, and no user
        // is logged in.
        assertEquals(-4, errorCode);
        assertEquals(string("Q1_Resp_Login_N4"), errorMessage);
        assertNull(loggedIn);

        type("q1login_pwd", "secret1");
        click("q1login_login");
        assertEquals(id, loggedIn.getUserId());
        assertTrue(DialogManager.dialogStack.isEmpty());

        // next time the last account is filled in, and the history drop-down offers it
        Q1PlatformSDK.login(loginCallback);
        settle();
        click("q1entry_login");
        assertEquals("bobby", text("q1login_account"));
        // Emptying the field first shows the drop-down selection refills it, rather than the
        // prefill.
        type("q1login_account", "");
        click("q1login_dropdown");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // Picking row 0 must fill the saved name and password and close the popup.
        list.performItemClick(null, 0, 0);
        assertEquals("bobby", text("q1login_account"));
        assertEquals("secret1", ((Q1PasswordInput) view("q1login_pwd")).getText().toString());
        assertTrue(!popup.isShowing());
    }
}

/*
 * UI tests for naming an account: a guest registers a name through the name, password and confirm
 * pages and keeps its user id; a taken name is refused; the user center binds a phone to a guest;
 * and the account page leads to name registration and back. Each test starts from
 * Q1PlatformSDK.login or showUserCenter and checks pages, toasts and the fake server's accounts.
 */
package com.q1.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.gamehost.server.GameServer;
import com.q1.sdk.Q1PlatformSDK;

import org.junit.Test;

public class RegisterPageTest extends UiTestBase {

    /**
     * Logs in as a guest through quick start and returns that user's id.
     */
    private int quickStart() {
        Q1PlatformSDK.login(loginCallback);
        settle();
        click("q1entry_quickstart");
        return loggedIn.getUserId();
    }

    @Test
    public void guestRegistersANameThroughThePasswordPage() {
        int guestId = quickStart();
        Q1PlatformSDK.login(loginCallback);
        settle();
        click("q1entry_register");
        assertTrue(page() instanceof RegisterAccountPage);
        // trial on and an unbound guest on the device: the bind box starts ticked
        assertTrue(((CheckBox) view("q1register_bind")).isChecked());

        // "abc" fails the name check; with the agreement unticked the agreement toast shows, and
        // ticking it lets confirm go on.
        type("q1register_account", "abc");
        click("q1register_confirm");
        assertEquals(string("Q1_Tips_UserInfo_Edit"), toast());
        ((CheckBox) view("q1agreement_check")).setChecked(false);
        type("q1register_account", "newbie1");
        click("q1register_confirm");
        assertEquals(string("Q1_Agreement_Toast"), toast());
        ((CheckBox) view("q1agreement_check")).setChecked(true);
        click("q1register_confirm");

        assertTrue(page() instanceof PasswordDialogPage);
        assertEquals("newbie1", text("q1register_name"));
        type("q1register_pwd", "secret1");
        type("q1register_pwd1", "secret2");
        click("q1register_confirm");
        assertEquals(string("Q1_Tips_PWInfo_Equals"), toast());
        type("q1register_pwd1", "secret1");
        click("q1register_confirm");

        // The confirm page shows the chosen password in plain text.
        assertTrue(page() instanceof RegisterConfirmPage);
        assertEquals("secret1", text("q1registerconfirm_pwd"));
        loggedIn = null;
        click("q1registerconfirm_confirm");
        // With the bind box ticked the guest keeps its user id, and the server gives that same
        // account the name newbie1.
        assertEquals(guestId, loggedIn.getUserId());
        assertEquals(guestId, server.accountByName("newbie1").getUserId());
        assertTrue(DialogManager.dialogStack.isEmpty());
    }

    @Test
    public void takenNameIsRefused() {
        // Only the name matters here, so the stored password "x" is arbitrary.
        server.addAccount("taken1", "x");
        Q1PlatformSDK.login(loginCallback);
        settle();
        click("q1entry_register");
        type("q1register_account", "taken1");
        click("q1register_confirm");
        assertEquals(string("Q1_Resp_Register_10"), toast());
        assertTrue(page() instanceof RegisterAccountPage);
    }

    @Test
    public void userCenterBindsAPhoneToTheGuest() {
        quickStart();
        Q1PlatformSDK.showUserCenter();
        settle();
        assertTrue(page() instanceof AccountDialogPage);
        // Get-code with an empty phone shows the empty-phone toast; with a number it disables the
        // button and the server records a code.
        click("q1account_getcode");
        assertEquals(string("q1_hint_phone_empty"), toast());
        type("q1account_phone", "13800000009");
        click("q1account_getcode");
        assertFalse(view("q1account_getcode").isEnabled());
        type("q1account_code", server.lastCodeSentTo("13800000009"));
        type("q1account_pwd", "secret1");
        click("q1account_confirm");
        // The phone goes onto the guest at index 0, and the flow moves on to the confirm page.
        assertEquals("13800000009", server.accounts().get(0).getPhone());
        assertTrue(page() instanceof RegisterConfirmPage);
    }

    @Test
    public void accountPageLeadsToNameRegisterAndBack() {
        // No login happens first, so back from the name page leads to the entry page, whose dialog
        // stays showing.
        Q1PlatformSDK.showUserCenter();
        settle();
        click("q1account_name_register");
        assertTrue(page() instanceof RegisterAccountPage);
        // opened for binding, its back arrow leads to the entry page
        click("q1pager_back");
        assertTrue(page() instanceof EntryFragment);
        assertTrue(DialogManager.dialogStack.peek().isShowing());
    }
}

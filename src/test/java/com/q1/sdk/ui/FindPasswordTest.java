/*
 * UI tests for password recovery: from the login page's link to the recovery form, then either the
 * code-by-phone path ending in a new password and login, or the notice shown for an account with
 * no phone. The fake server supplies accounts, phones and the codes it sent.
 */
package com.q1.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.q1.sdk.internal.EncodingUtil;

import org.junit.Test;

public class FindPasswordTest extends UiTestBase {

    /**
     * Logs in with the account and an empty password; the recovery page must carry over the typed
     * account before its confirm is pressed.
     */
    private void openFindPassword(String account) {
        login(account, "");
        click("q1login_findpwd");
        assertTrue(page() instanceof FindPwdFragment);
        assertEquals(account, text("q1findpwd_mobile"));
        click("q1findpwd_confirm");
    }

    @Test
    public void codeSentToThePhoneSetsANewPasswordAndLogsIn() {
        int id = server.addAccount("carol1", EncodingUtil.encode("oldpass1"));
        server.setPhone(id, "13800000001");
        openFindPassword("carol1");

        assertTrue(page() instanceof FindPwdConfirmFragment);
        assertTrue(text("q1findpwdconfirm_mobile").contains("138****"));
        assertFalse(view("q1findpwdconfirm_resend").isEnabled());
        // The resend button starts disabled and its text starts with the countdown value 60.
        assertTrue(text("q1findpwdconfirm_resend").startsWith("60"));
        String code = server.lastCodeSentTo("13800000001");
        // Picks a code that surely differs from the one sent, so the page must stay on the confirm
        // step.
        type("q1findpwdconfirm_captcha", code.equals("000000") ? "111111" : "000000");
        click("q1findpwdconfirm_confirm");
        assertTrue(page() instanceof FindPwdConfirmFragment);
        type("q1findpwdconfirm_captcha", code);
        click("q1findpwdconfirm_confirm");

        assertTrue(page() instanceof SetPasswordFragment);
        type("q1register_pwd", "newpass1");
        type("q1register_pwd1", "newpass2");
        click("q1register_confirm");
        // Mismatched passwords give the equality toast; matching ones log in as the same user and
        // store the encoded new password.
        assertEquals(string("Q1_Tips_PWInfo_Equals"), toast());
        type("q1register_pwd1", "newpass1");
        click("q1register_confirm");
        assertEquals(id, loggedIn.getUserId());
        assertEquals(EncodingUtil.encode("newpass1"), server.account(id).getEncodedPassword());
        assertTrue(DialogManager.dialogStack.isEmpty());
    }

    @Test
    public void accountWithoutPhoneGetsTheNotice() {
        server.addAccount("dave11", EncodingUtil.encode("secret1"));
        openFindPassword("dave11");
        // Confirming the notice returns to the recovery form, and its dialog stays showing.
        assertTrue(page() instanceof NoticeTextPage);
        click("q1notice_confirm");
        assertTrue(page() instanceof FindPwdFragment);
        assertTrue(DialogManager.dialogStack.peek().isShowing());
    }
}

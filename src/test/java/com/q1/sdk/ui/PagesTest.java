/*
 * UI tests for DialogManager's pages: the bind prompt a guest sees before paying, account
 * settings, URL, message and notice pages, the web dialog kept outside the page stack, and how the
 * page stack and the loading dialog behave. Checks combine shown views, the last URL or HTML a
 * shadow WebView loaded, the fake server's records and dialogStack.
 */
package com.q1.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.internal.EncodingUtil;

import org.junit.Test;

public class PagesTest extends UiTestBase {

    /**
     * Assumes the container's first child is the WebView and casts it without checking.
     */
    private WebView webViewIn(String containerId) {
        return (WebView) ((ViewGroup) view(containerId)).getChildAt(0);
    }

    @Test
    public void guestIsAskedToBindBeforePayingAndMayPayDirectly() throws Exception {
        // init runs again so the SDK reads the bind-before-pay config before the guest login.
        server.setConfig("GJ_TryUserBindBeforePay", "1");
        Q1PlatformSDK.init(activity);
        settle();
        Q1PlatformSDK.login(loginCallback);
        settle();
        click("q1entry_quickstart");
        String user = String.valueOf(loggedIn.getUserId());
        // The server id 7, item and game order number are what the order assertions below expect;
        // the empty callback means only the server side is checked.
        Q1PlatformSDK.googlePay(7, user, 6, "com.game*gem60", "order-1", "sign-1", new IQ1GooglePayCallback() {
            @Override
            public void onSuccess(String userId, String receipt) {
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
        settle();
        assertTrue(page() instanceof VisitorPayHintPage);
        // Cancelling the hint pays without binding: all pages close and an MOrderAdd request must
        // reach the server within 5000 ms.
        click("q1visitorhint_cancel");
        assertTrue(DialogManager.dialogStack.isEmpty());
        assertTrue(server.awaitRequests("MOrderAdd", 1, 5000));
        assertEquals("order-1", server.orders().get(0).getGameOrderNo());
        assertEquals("com.game*gem60", server.orders().get(0).getItem());
        assertEquals("7", server.orders().get(0).getServerId());
    }

    @Test
    public void settingsChangePasswordAndBindPhoneAndEmail() {
        int id = server.addAccount("erin11", EncodingUtil.encode("secret1"));
        login("erin11", "secret1");
        DialogManager.showSettingsPage();
        settle();
        assertEquals("erin11", text("q1settings_account"));
        type("q1settings_oldpwd", "secret1");
        // The new password "123" is refused with the edit toast before the confirm field is
        // filled.
        type("q1settings_newpwd", "123");
        click("q1settings_pwd_confirm");
        assertEquals(string("Q1_Tips_PWInfo_Eidt2"), toast());
        type("q1settings_newpwd", "secret2");
        type("q1settings_newpwd1", "secret2");
        click("q1settings_pwd_confirm");
        assertEquals(EncodingUtil.encode("secret2"), server.account(id).getEncodedPassword());

        // The phone tab hides the password section; the code typed is the one the fake server
        // recorded as sent.
        click("q1settings_tab_phone");
        assertEquals(View.GONE, view("q1settings_pwd_layout").getVisibility());
        type("q1settings_phone", "13800000002");
        click("q1settings_phone_getcode");
        type("q1settings_phone_code", server.lastCodeSentTo("13800000002"));
        click("q1settings_phone_confirm");
        assertEquals("13800000002", server.account(id).getPhone());

        click("q1settings_tab_email");
        type("q1settings_email", "erin@mail.example");
        click("q1settings_email_getcode");
        type("q1settings_email_code", server.lastCodeSentTo("erin@mail.example"));
        click("q1settings_email_confirm");
        assertEquals("erin@mail.example", server.account(id).getEmail());
    }

    @Test
    public void urlMessageAndNoticePagesShowTheirContent() {
        DialogManager.showUrlPage("http://support.example/faq");
        settle();
        assertEquals("http://support.example/faq", shadowOf(webViewIn("q1web_container")).getLastLoadedUrl());
        DialogManager.showMessagePage("http://support.example/messages");
        settle();
        // The message page must set its own title in the shared pager title view.
        assertEquals(string("q1_title_message"), text("q1pager_title"));
        // the page's close hook closes it and shows the URL page again
        ((DefaultWebView) webViewIn("q1web_container")).doClose();
        assertTrue(page() instanceof UrlPage);
        DialogManager.showNoticeDialog("<p>维护公告</p>", true);
        settle();
        // Notice HTML is loaded through loadDataWithBaseURL, so the shadow's last data holds it
        // unchanged.
        assertEquals("<p>维护公告</p>", shadowOf(webViewIn("q1web_container")).getLastLoadDataWithBaseURL().data);
        // Back on the notice dialog also returns to the URL page.
        DialogManager.dialogStack.peek().onBackPressed();
        assertTrue(page() instanceof UrlPage);
    }

    @Test
    public void webDialogOpensOutsideThePagesAndCloses() {
        Q1PlatformSDK.openUrl("http://support.example/news");
        settle();
        assertTrue(top() instanceof WebDialog);
        // openUrl's dialog is not pushed onto dialogStack, and the plain call hides the title bar.
        assertTrue(DialogManager.dialogStack.isEmpty());
        assertEquals(View.GONE, view("q1_web_title_layout").getVisibility());
        assertEquals("http://support.example/news", shadowOf(webViewIn("q1dialog_webview")).getLastLoadedUrl());
        // The titled variant shows the title bar, and its close button hides the dialog.
        DialogManager.showWebUrlWithTitle("http://support.example/agreement", true);
        settle();
        assertEquals(View.VISIBLE, view("q1_web_title_layout").getVisibility());
        click("q1_iv_close");
        assertFalse(top().isShowing());
    }

    @Test
    public void pagesStackAndTheLoadingDialogStaysApart() {
        server.addAccount("fred11", EncodingUtil.encode("secret1"));
        Q1PlatformSDK.login(loginCallback);
        settle();
        click("q1entry_login");
        // Index 0 holds the entry dialog, which is hidden while the login page is on top.
        FragmentPagerDialog entry = (FragmentPagerDialog) DialogManager.dialogStack.get(0);
        assertFalse(entry.isShowing());
        click("q1login_findpwd");
        click("q1pager_back");
        assertTrue(page() instanceof LoginFragment);
        // Back from recovery returns to the login page with two dialogs stacked: the entry one and
        // the login one.
        assertEquals(2, DialogManager.dialogStack.size());

        // cancelling the loading dialog drops the login the page sent
        type("q1login_account", "fred11");
        type("q1login_pwd", "secret1");
        // performClick plus a single main-looper task shows the loading dialog while the login is
        // still unanswered; settle here would let the request finish.
        view("q1login_login").performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(DialogManager.loadingDialog.isShowing());
        // Cancelling the loading dialog must drop that login: no user, the page stays, the loading
        // dialog hides.
        DialogManager.loadingDialog.cancel();
        settle();
        assertNull(loggedIn);
        assertTrue(page() instanceof LoginFragment);
        assertFalse(DialogManager.loadingDialog.isShowing());
        // the page's next request goes through
        click("q1login_login");
        assertTrue(loggedIn != null);

        DialogManager.showEntryPage();
        DialogManager.showLoginPage();
        settle();
        FragmentPagerDialog login = (FragmentPagerDialog) DialogManager.dialogStack.peek();
        // The loading dialog is tied to the page's request handler, yet dismissAllPages must leave
        // it showing while it empties the stack.
        DialogManager.showLoading(page().getRequestHandler());
        DialogManager.dismissAllPages();
        assertTrue(DialogManager.dialogStack.isEmpty());
        assertFalse(login.isShowing());
        assertTrue(DialogManager.loadingDialog.isShowing());
    }
}

/*
 * Opens the SDK's pages as dialogs, keeps them on one shared static stack, and holds a single
 * shared loading dialog. Each show method builds a page and hands it to showPage. showPage wraps
 * the page in a new FragmentPagerDialog on the current activity, hides the dialog on top, pushes
 * the new one and shows it. dismissTopPage goes back to the previous dialog only while at least
 * two are stacked, and dismissAllPages empties the stack. Pages often call dismissAllPages before
 * opening the next page, so the stack starts over.
 */
package com.q1.sdk.ui;

import android.app.Dialog;
import android.content.Intent;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.task.ApiErrorHandler;

import java.util.Stack;

/**
 * 弹窗管理器。
 */
public class DialogManager {

    /**
     * Holds, bottom to top, every dialog opened by showPage and not yet popped. Only the top one
     * is showing; those below were dismissed when covered but stay here so dismissTopPage can show
     * them again.
     */
    public static Stack<Dialog> dialogStack = new Stack<>();

    public static void showVisitorIntentHint(Intent intent) {
        showPage(new VisitorIntentPage(intent));
    }

    public static void showBindedHint(boolean fromSecondDiag, String appId, String token, String userType, String openId){
        showPage(new BindedHintPage(fromSecondDiag, appId, token, userType, openId));
    }
    public static void showLoginHint(boolean fromSecondDiag, String appId, String token, String userType, String openId){
        showPage(new LoginHintPage(fromSecondDiag, appId, token, userType, openId));
    }

    public static void showVisitorPayHint(String serverId, String user, String money, String item, String orderNo, String orderSign, String currency) {
        showPage(new VisitorPayHintPage(serverId, user, money, item, orderNo, orderSign, currency));
    }

    public static void showVisitorLoginHint() {
        showPage(new VisitorLoginHintPage());
    }
    public static void showVisitorLoginHint2() {
        showPage(new VisitorLoginHint2Page());
    }


    public static void showEntryPage() {
        showPage(new EntryFragment());
    }

    public static void showEntryAgreementPage() {
        showPage(new EntryAgreementFragment());
    }

    public static void showPhoneHint() {
        showPage(new PhoneHintPage());
    }
    public static void showAgreementHint() {
        showPage(new AgreementHintPage(0, true));
    }

    public static void showLoginPage() {
        showPage(new LoginFragment());
    }

    public static void showAccountDialog(boolean isBind) {
        showPage(new AccountDialogPage(isBind));
    }

    static void showRegisterDialog(boolean isBind) {
        showPage(new RegisterAccountPage(isBind));
    }

    public static void showAccountPage() {
        showAccountPageOrRegister(true);
    }


    /**
     * AppConfig.isHideMobile picks the username register page over the account dialog; isBind
     * reaches either page unchanged.
     */
    static void showAccountPageOrRegister(boolean isBind) {
        if (AppConfig.isHideMobile()) {
            showRegisterDialog(isBind);
        } else {
            showAccountDialog(isBind);
        }
    }

    /**
     * IdAuthFragment gets 2 here and 3 from showIdAuth and showIdAuthWithBack; what the number
     * selects is decided in that class.
     */
    public static void showLoginIdAuth(boolean cancelable) {
        showPage(new IdAuthFragment(2, cancelable));
    }

    public static void showIdAuthWithBack(boolean cancelable) {
        showPage(new IdAuthFragment(3, cancelable, true));
    }

    public static void showIdAuth(boolean cancelable) {
        showPage(new IdAuthFragment(3, cancelable));
    }


    public static void showRegisterConfirm(String password, String uname, int bindFlag, boolean isBind) {
        showPage(new RegisterConfirmPage(password, uname, bindFlag, isBind));
    }


    public static void showPasswordDialog(String uname, int bindFlag, boolean isBind) {
        showPage(new PasswordDialogPage(uname, bindFlag, isBind));
    }


    private static void showPage(BaseFragment page) {

        // Each call creates a new dialog on the activity SdkInternal currently returns; dialogs
        // are never reused between pages.
        FragmentPagerDialog dialog = new FragmentPagerDialog(SdkInternal.getInstance().getActivity());
        dialog.setPage(page);
        // On an empty stack there is nothing to hide; otherwise the old top is hidden but kept for
        // dismissTopPage.
        if (!dialogStack.isEmpty()) {
            dialogStack.peek().dismiss();
        }


        // The page is attached and the dialog pushed before show, so the stack already holds the
        // dialog when it appears.
        page.attachDialog(dialog);
        dialogStack.add(dialog);
        dialog.show();

    }

    private static boolean hasMultiplePages() {
        return dialogStack.size() > 1;
    }


    /**
     * With fewer than two dialogs this does nothing, so the last page is never closed this way.
     * Example: stack [A, B] becomes [A], and A is shown again.
     */
    public static void dismissTopPage() {
        if (hasMultiplePages()) {
            dialogStack.pop().dismiss();
            dialogStack.peek().show();
        }
    }

    public static void dismissAllPages() {
        while (!dialogStack.isEmpty()) {
            dialogStack.pop().dismiss();
        }
    }

    public static LoadingDialog loadingDialog;


    public static void showLoading(ApiErrorHandler listener) {
        // If a loading dialog is already showing, only its cancel handler is replaced and no
        // second dialog opens.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setListener(listener);
            return;
        }
        loadingDialog = new LoadingDialog(SdkInternal.getInstance().getActivity());
        loadingDialog.setListener(listener);
        loadingDialog.show();
    }

    public static void showLoadingText(int resId) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.showMessage(resId);
            return;
        }
        // A new dialog made here has no cancel handler; showMessage shows it.
        loadingDialog = new LoadingDialog(SdkInternal.getInstance().getActivity());
        loadingDialog.showMessage(resId);
    }

    public static void dismissLoading() {
        SdkLog.logInfo("dismissLoadingdismissLoadingdismissLoading");
        // The field keeps the dismissed dialog, which no longer reports showing, so the next
        // showLoading or showLoadingText makes a new one.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public static void showFindPwdPage(String account) {
        showPage(new FindPwdFragment(account));
    }

    static void showUrlDialog(String url, boolean showTitleBar) {
        showPage(new UrlDialogPage(url, showTitleBar));
    }

    static void showNoticeDialog(String data, boolean showTitleBar) {
        showPage(new NoticeDialogPage(data, showTitleBar));
    }

    static void showFindPwdConfirmPage(String account, String mobile) {
        showPage(new FindPwdConfirmFragment(account, mobile));
    }

    static void showSetPasswordPage(String account, String smsCode) {
        showPage(new SetPasswordFragment(account, smsCode));
    }

    static void showNoticeText(String title) {
        showPage(new NoticeTextPage(title));
    }

    public static void showWebUrl(String url) {
        // WebDialog is shown directly and never pushed, so dismissTopPage and dismissAllPages do
        // not close it.
        new WebDialog(SdkInternal.getInstance().getActivity()).loadUrl(url);
    }

    public static void showWebUrlWithTitle(String url, boolean showTitleBar) {
        new WebDialog(SdkInternal.getInstance().getActivity()).loadUrlWithTitle(url, showTitleBar);
    }

    public static void showUrlPage(String url) {
        showPage(new UrlPage(url, false));
    }

    public static void showSettingsPage() {
        showPage(new SettingsPage());
    }

    public static void showMessagePage(String url) {
        showPage(new MessagePage(url));
    }

    public static void showUrlLink(String url) {
        showPage(new UrlLinkPage(url));
    }

}

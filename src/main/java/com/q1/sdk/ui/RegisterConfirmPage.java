/*
 * Displays the new account's name and password, and one button that logs in with them. Back arrow
 * and close button are both off, so the base onBack does nothing and the back key has no effect;
 * the title reads bind or register success depending on bindFlag.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.PayResultListener;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.report.UserApi;

/**
 * Shown once an account is registered: the account name and its password to note
 * down, then "enter the game" logs in with them. bindFlag is the flag the account was
 * registered with (1: the guest account became this account); isBind is the flow's bind mode,
 * which ends here.
 */
class RegisterConfirmPage extends BaseFragment {

    private final String password;
    private final String uname;
    private final int bindFlag;

    RegisterConfirmPage(String password, String uname, int bindFlag, boolean isBind) {
        this.password = password;
        this.uname = uname;
        this.bindFlag = bindFlag;
        // pageType carries the flag, so a bind shows as pageType 1.
        this.pageType = bindFlag;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_register_confirm");
    }

    @Override
    public int getTitleResId() {
        // Only exactly 1 picks the bind title; any other flag gives the register title.
        return ResourceIds.stringOf(bindFlag == 1 ? "q1_title_bind_success" : "q1_title_register_success");
    }

    @Override
    public boolean isBackEnabled() {
        // Overrides the stack check, so no arrow shows even with pages below.
        return false;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        ((TextView) findView(root, "q1registerconfirm_account")).setText(uname);
        ((TextView) findView(root, "q1registerconfirm_pwd")).setText(password);
        findView(root, "q1registerconfirm_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged in with the new account; PayResultListener closes the pages and shows
                // the real-name page when the server asks for it after registering.
                UserApi.login(uname, password, new PayResultListener(), getRequestHandler(), false);
            }
        });
    }
}

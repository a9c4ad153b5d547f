/*
 * Checks the two password fields in a fixed order, toasting only the first failure, then registers
 * uname with the password and bindFlag. On success DefaultCallback's handling runs and the
 * register-confirm page is opened with the same values, which is how the password reaches that
 * page.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

import org.json.JSONObject;

/**
 * Second step of registering by account name: the password, twice, then the account is
 * registered (bound to the device's guest account when bindFlag is 1).
 */
class PasswordDialogPage extends BaseFragment {

    /**
     * Account name from the first step; shown at the top and sent with the password.
     */
    private final String uname;
    private final int bindFlag;
    /**
     * Not used here except to pass on to the confirm page.
     */
    private final boolean isBind;
    private Q1PasswordInput passwordInput;
    private Q1PasswordInput confirmPasswordInput;

    PasswordDialogPage(String uname, int bindFlag, boolean isBind) {
        this.uname = uname;
        this.bindFlag = bindFlag;
        this.isBind = isBind;
        // Marks this page as the flow's second step.
        this.pageType = 1;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_register_pwd");
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_action_register_account");
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        ((TextView) findView(root, "q1register_name")).setText(uname);
        passwordInput = (Q1PasswordInput) findView(root, "q1register_pwd");
        confirmPasswordInput = (Q1PasswordInput) findView(root, "q1register_pwd1");
        findView(root, "q1register_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    private void submitPassword() {
        // Final because the success callback passes it on; not trimmed, so spaces count as
        // characters.
        final String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt"));
            return;
        }
        // Bounds are inclusive: 6 and 16 characters pass, 5 or 17 are rejected.
        if (password.length() < 6 || password.length() > 16) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt2"));
            return;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt1"));
            return;
        }
        // Exact comparison, case and spaces included.
        if (!password.equals(confirmPassword)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Equals"));
            return;
        }
        UserApi.register(uname, password, bindFlag, new DefaultCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // DefaultCallback's handling runs first, then the confirm page opens.
                super.onResponse(response);
                DialogManager.showRegisterConfirm(password, uname, bindFlag, isBind);
            }
        }, getRequestHandler());
    }
}

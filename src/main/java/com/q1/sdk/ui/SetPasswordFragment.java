/*
 * Final step of password recovery. It takes a new password twice, checks it locally, and resets it
 * on the server with the account and verification code given to the constructor. When the reset
 * succeeds, it logs in at once with the same account and the new password. Both requests go
 * through this page's request handler. The page reports itself as cancelable, with back disabled.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;

import com.q1.sdk.internal.PayDismissListener;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

import org.json.JSONObject;

public class SetPasswordFragment extends BaseFragment {

    private Q1PasswordInput passwordInput;
    private Q1PasswordInput confirmPasswordInput;

    private String account;
    private String smsCode;

    SetPasswordFragment(String account, String smsCode) {
        this.account = account;
        this.smsCode = smsCode;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_phone_setpwd");
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_action_setpwd");
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        passwordInput = root.findViewById(ResourceIds.idOf("q1register_pwd"));
        confirmPasswordInput = root.findViewById(ResourceIds.idOf("q1register_pwd1"));
        // The hints are set in code and override any hint the layout provides.
        passwordInput.setHint("请输入密码");
        confirmPasswordInput.setHint("请再次输入密码");

        View confirmButton = root.findViewById(ResourceIds.idOf("q1register_confirm"));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitPassword();
            }
        });


    }

    private void submitPassword() {
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // Checks run in this order: password empty, password length 6 to 16, confirmation empty,
        // confirmation length 6 to 16, then equality. The first failure shows its toast and stops.
        // For example, "abc12" (5 characters) fails on length before the confirmation field is
        // read.
        if (TextUtils.isEmpty(password)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt"));
            return;
        }
        if (!(password.length() >= 6 && password.length() <= 16)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt2"));
            return;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt1"));
            return;
        }
        if (!(confirmPassword.length() >= 6 && confirmPassword.length() <= 16)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt2"));
            return;
        }
        if (!password.equals(confirmPassword)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Equals"));
            return;
        }

        // The password is read from the input again rather than taken from the already checked
        // local variable.
        UserApi.resetPassword(account, smsCode, passwordInput.getText().toString(), new DefaultCallback() {

            @Override
            public void onResponse(JSONObject response) {
                // The default response handling runs before the follow-up login.
                super.onResponse(response);

                // log in right away with the new password
                UserApi.login(account, passwordInput.getText().toString(), new PayDismissListener(), SetPasswordFragment.this.getRequestHandler(), false);
            }
        }, getRequestHandler());
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }
}

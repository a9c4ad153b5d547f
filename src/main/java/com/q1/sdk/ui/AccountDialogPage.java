/*
 * Lets the user register a new account by phone, or attach a phone to the guest account when
 * isBind is set. requestCode sends the SMS request and starts a 60-second resend countdown on the
 * code button when the server answers. submit checks the inputs in order, then chains two
 * requests: bindPhone, then registerByPhone from inside the first callback. The second callback
 * opens the register confirmation. onFinished cancels the countdown, so no tick touches the button
 * after the page is finished.
 */
package com.q1.sdk.ui;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

import org.json.JSONObject;

/**
 * The account page by phone. isBind: the device's guest account gets the phone (code checked,
 * phone bound); otherwise a new account is registered by phone, code and password. A link leads
 * to registering by account name.
 */
class AccountDialogPage extends BaseFragment {

    private final boolean isBind;
    private EditText phoneInput;
    private EditText codeInput;
    private Q1PasswordInput passwordInput;
    private Button codeButton;
    private CountDownTimer countDownTimer;

    AccountDialogPage(boolean isBind) {
        this.isBind = isBind;
        // pageType, inherited from BaseFragment, is 1 when binding and 0 when registering.
        this.pageType = isBind ? 1 : 0;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_account");
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf(isBind ? "q1_action_bind_phone" : "q1_action_register_phone");
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        phoneInput = (EditText) findView(root, "q1account_phone");
        codeInput = (EditText) findView(root, "q1account_code");
        passwordInput = (Q1PasswordInput) findView(root, "q1account_pwd");
        codeButton = (Button) findView(root, "q1account_getcode");
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        findView(root, "q1account_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findView(root, "q1account_name_register").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isBind is passed on, so the name-register dialog keeps the same bind or register
                // mode.
                DialogManager.showRegisterDialog(isBind);
            }
        });
        // The extra 50 ms makes the first tick, which arrives almost at once, show 60 rather than
        // 59 (60050 / 1000 = 60).
        countDownTimer = new CountDownTimer(60000 + 50, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The button is disabled again on every tick, so the user cannot ask for another
                // code during the countdown.
                codeButton.setEnabled(false);
                codeButton.setText(SdkInternal.getInstance().getContext().getString(ResourceIds.stringOf("Q1_ResendCountDown"), millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                codeButton.setEnabled(true);
                // Restores the button's label from its string resource once the count reaches
                // zero.
                codeButton.setText(ResourceIds.stringOf("q1_action_captcha"));
            }
        };
    }

    private void requestCode() {
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_phone_empty"));
            return;
        }
        UserApi.requestSmsCode(phone, new DefaultCallback() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // onFinished may have cleared the timer before the server answered, so a late
                // response must not start it.
                if (countDownTimer != null) {
                    countDownTimer.start();
                }
            }
        }, getRequestHandler());
    }

    private void submit() {
        final String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // The password is not trimmed, so spaces count toward its length.
        final String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_phone_empty"));
            return;
        }
        if (TextUtils.isEmpty(code)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_InputVerifyCode"));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt"));
            return;
        }
        // Only 6 to 16 characters pass; for example, a 5-character password shows the length hint
        // and nothing is sent.
        if (password.length() < 6 || password.length() > 16) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt2"));
            return;
        }
        // The code is checked first; then the phone account is registered, bound to the guest when isBind.
        UserApi.bindPhone(phone, code, 0, new DefaultCallback() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // Runs only inside the first request's onResponse, so registration is never sent
                // without the first answer.
                UserApi.registerByPhone(phone, code, password, isBind ? 1 : 0, new DefaultCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        // Passes the password and phone on to the confirmation, with 0 and the
                        // current mode.
                        DialogManager.showRegisterConfirm(password, phone, 0, isBind);
                    }
                }, getRequestHandler());
            }
        }, getRequestHandler());
    }

    @Override
    public void onFinished() {
        super.onFinished();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}

/*
 * Second step of password recovery. It shows the mobile the code was sent to, runs a resend
 * countdown, and verifies the typed code for the account. The 60-second timer starts as soon as
 * the views are built and restarts on every resend, disabling the resend button on each tick until
 * onFinish re-enables it. A code the server accepts closes this page and opens the set-password
 * page with the account and that code. A rejected code shows the server's message instead.
 * onFinished cancels the timer and clears the field.
 */
package com.q1.sdk.ui;

import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.task.ApiErrorHandler;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

import org.json.JSONObject;

public class FindPwdConfirmFragment extends BaseFragment {

    private EditText captchaInput;
    private CheckBox bindCheckBox;
    private Button resendButton;
    private String mobile;
    private String accountId;
    private CountDownTimer countDownTimer;

    FindPwdConfirmFragment(String accountId, String mobile) {
        this.mobile = mobile;
        this.accountId = accountId;
        this.pageType = 0;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_findpwd_cofirm");
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_action_findpwd");
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        // The mobile value is placed inside an HTML font tag that colours it red, and
        // Html.fromHtml renders that markup into the title.
        String mobileText = "验证码已经发到:<font color='#FF0000'>" + mobile + "</font>";
        TextView mobileTitle = root.findViewById(ResourceIds.idOf("q1findpwdconfirm_mobile"));
        mobileTitle.setText(Html.fromHtml(mobileText));

        captchaInput = root.findViewById(ResourceIds.idOf("q1findpwdconfirm_captcha"));
        bindCheckBox = root.findViewById(ResourceIds.idOf("q1findpwdconfirm_bind"));

        resendButton = root.findViewById(ResourceIds.idOf("q1findpwdconfirm_resend"));
        View confirmButton = root.findViewById(ResourceIds.idOf("q1findpwdconfirm_confirm"));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCaptcha();
            }
        });

        // The extra 50 ms makes the first tick show 60 rather than 59: 60050 / 1000 = 60. The
        // count then drops by one each second until onFinish runs.
        countDownTimer = new CountDownTimer(60000 + 50, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendButton.setEnabled(false);
                // The remaining seconds are formatted into the Q1_ResendCountDown string. The
                // button is disabled again on every tick, so a restarted countdown keeps it off.
                resendButton.setText(SdkInternal.getInstance().getContext().getString(ResourceIds.stringOf("Q1_ResendCountDown"), millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {

                resendButton.setEnabled(true);
                resendButton.setText(ResourceIds.stringOf("q1_action_captcha"));
            }
        };
        countDownTimer.start();

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });


    }

    private void resendCode() {

        // A resend asks the server again with setSecurityType for the same account. The reply only
        // goes through the default callback handling.
        UserApi.setSecurityType(accountId, new DefaultCallback() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
            }
        }, new ApiErrorHandler());

        // The countdown restarts as soon as the request is sent, without waiting for the reply.
        countDownTimer.start();
    }

    @Override
    public void onFinished() {
        super.onFinished();
        countDownTimer.cancel();
        countDownTimer = null;
    }

    private void verifyCaptcha() {
        // An empty code is stopped here with a toast, and no request is sent.
        if (TextUtils.isEmpty(captchaInput.getText())) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_InputVerifyCode"));
            return;
        }

        UserApi.verifyAccount(accountId, captchaInput.getText().toString(), new DefaultCallback() {
            @Override
            public void onResponse(JSONObject response) {
                String check = response.optString("check");
                String message = response.optString("message");
                // The server's "check" field decides the branch, and only "1" counts as a correct
                // code. optString returns "" when the field is missing, which falls to the else
                // branch.
                if (check.equals("1")) {
                    FindPwdConfirmFragment.this.dismissTopPage();
                    // The code is read from the input again and handed on with the account for the
                    // password reset.
                    DialogManager.showSetPasswordPage(accountId, captchaInput.getText().toString());

                } else {
                    // In this branch the loading dialog is closed here before the server's message
                    // is shown as a toast.
                    DialogManager.dismissLoading();
                    Toast.makeText(SdkInternal.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();

                }
            }
        }, new ApiErrorHandler());


    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }
}

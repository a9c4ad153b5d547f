/*
 * First step of password recovery. It takes an account name, checks it locally, and then asks the
 * server for the account's security binding with setSecurityType. On success, the account and the
 * returned binddata open the confirm page. An error with level 9 instead closes the loading dialog
 * and shows an empty notice. The input starts filled with the account passed to the constructor.
 */
package com.q1.sdk.ui;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.task.ApiErrorHandler;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

import org.json.JSONObject;

class FindPwdFragment extends BaseFragment {

    private EditText accountInput;
    private View confirmView;
    private String initialAccount;
    private CountDownTimer countDownTimer;

    FindPwdFragment(String account) {
        this.initialAccount = account;
        this.pageType = 0;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_findpwd");
    }

    @Override
    public int getTitleResId() {

        return ResourceIds.stringOf("q1_action_findpwd");
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        accountInput = root.findViewById(ResourceIds.idOf("q1findpwd_mobile"));
        confirmView = root.findViewById(ResourceIds.idOf("q1findpwd_confirm"));
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAccount();
            }
        });

        accountInput.setText(initialAccount);
        // Moves the cursor to the end of the prefilled account text.
        accountInput.setSelection(accountInput.getText().length());
    }

    private void submitAccount() {
        final String account = accountInput.getText().toString();

        if (TextUtils.isEmpty(account)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_UserInfo_Edit"));
            return;
        }
        // The length must be 4 to 30 inclusive. "abc" (3 characters) and a 31-character name both
        // get the same toast as an empty input.
        if (!(account.length() >= 4 && account.length() <= 30)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_UserInfo_Edit"));
            return;
        }
        // The format is checked last, and a failure gets its own message.
        if (!SdkUtils.isValidUsername(account)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_Account_Error"));
            return;
        }
        UserApi.setSecurityType(account, new DefaultCallback() {
            @Override
            public void onError(int level, int code) {
                // Level 9 skips the default error handling. Loading is dismissed here and a notice
                // with empty text is shown instead.
                if (level == 9) {
                    DialogManager.dismissLoading();
                    DialogManager.showNoticeText("");
                    return;
                }
                super.onError(level, code);
            }

            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                String binddata = response.optString("binddata");
                // binddata is passed as the confirm page's second argument, next to the account
                // typed here.
                DialogManager.showFindPwdConfirmPage(account, binddata);
            }
        }, new ApiErrorHandler());

    }

    @Override
    public void onFinished() {
        super.onFinished();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}

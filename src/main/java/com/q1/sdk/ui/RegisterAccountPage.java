/*
 * Lets a user pick a new account name, check it with the server and move on to choosing a
 * password. initViews wires the agreement link and checkbox. It sets the bind checkbox from the
 * trial setting and isBind, and hides the agreement row when the server config turns it off.
 * Confirm requires the agreement box to be checked. submitAccount then checks the name locally and
 * asks UserApi whether it can be registered. If so, it opens the password page with the name, a
 * bind flag and isBind.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.ServerConfig;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.ResponseParser;
import com.q1.sdk.internal.report.UserApi;

import org.json.JSONObject;

/**
 * 游客登录账户管理
 */
class RegisterAccountPage extends BaseFragment {

    private boolean isBind;
    private EditText accountInput;
    private LinearLayout agreementLayout;
    private CheckBox bindCheckBox, agreementCheckBox;
    private TextView agreementText;

    RegisterAccountPage(boolean isBind) {
        this.isBind = isBind;
        pageType = 0;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_register_account");
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);
        accountInput = contentView.findViewById(ResourceIds.idOf("q1register_account"));
        agreementLayout = contentView.findViewById(ResourceIds.idOf("q1agreement_ll"));
        agreementText = contentView.findViewById(ResourceIds.idOf("q1agreement_text"));
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdkInternal.getInstance().openUrl(ServerConfig.getUserProtocolUrl());
            }
        });

        agreementCheckBox = contentView.findViewById(ResourceIds.idOf("q1agreement_check"));

        bindCheckBox = contentView.findViewById(ResourceIds.idOf("q1register_bind"));
        contentView.findViewById(ResourceIds.idOf("q1register_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A layout without the agreement checkbox also blocks registration, since a null
                // box counts as unchecked.
                if (agreementCheckBox==null||!agreementCheckBox.isChecked()){
                    Toast.makeText(SdkInternal.getInstance().getContext(), ResourceIds.stringOf("Q1_Agreement_Toast"), Toast.LENGTH_SHORT).show();
                    return;
                }
                submitAccount();
            }
        });

        // With trial on and no binding, the bind box is locked checked. With trial on and binding,
        // it is checked only if the UserApi.logout response status parses to 1. With trial off, it
        // is unchecked but left enabled.
        if (AppConfig.isTrialEnabled()) {
            if (!isBind) {
                bindCheckBox.setChecked(true);
                bindCheckBox.setEnabled(false);
            } else {
                UserApi.logout(new DefaultCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        // This runs when the response arrives, after initViews has returned, so
                        // the box keeps its layout state until then.
                        bindCheckBox.setChecked(ResponseParser.parseStatus(response) == 1);
                    }
                }, getRequestHandler());
            }
        } else {
            bindCheckBox.setChecked(false);
        }

        // The row is hidden unless the flag is exactly 1 and the URL has at least 4 characters;
        // for example, flag 1 with a 3-character URL still hides it.
        if( ServerConfig.getShowProtocolUrl()!=1 || ServerConfig.getUserProtocolUrl().length()<4){
            agreementLayout.setVisibility(View.GONE);
        }
    }

    private void submitAccount() {
        final String name = accountInput.getText().toString();

        if (TextUtils.isEmpty(name)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_UserInfo_Edit"));
            return;
        }

        // Names of 4 to 30 characters pass this check. A 3-character or 31-character name gets the
        // same message as an empty one, before the pattern check runs.
        if (name.length() < 4 || name.length() > 30) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_UserInfo_Edit"));
            return;
        }

        if (!SdkUtils.isValidUsername(name)) {

            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_Account_Error"));

            return;
        }

        UserApi.getUserInfo(name, new DefaultCallback() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);

                // Only a canreg value of "0" blocks; a missing field reads as an empty string,
                // which passes and opens the password page.
                if (response.optString("canreg").equals("0")) {
                    SdkUtils.showToast(ResourceIds.stringOf("Q1_Resp_Register_10"));
                    return;
                }
                // The flag is 1 when binding is checked and 0 otherwise.
                DialogManager.showPasswordDialog(name, bindCheckBox.isChecked() ? 1 : 0, isBind);
            }
        }, getRequestHandler());
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_action_register_account");
    }

    @Override
    protected void onBackArrowClick() {
        // With binding, the back arrow returns to the guest entry page; otherwise it returns
        // to the account dialog.
        if (isBind) {
            DialogManager.showEntryPage();
        } else {
            DialogManager.showAccountDialog(isBind);
        }
    }

}

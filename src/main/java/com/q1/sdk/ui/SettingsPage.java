/*
 * One page with three panels switched by tabs, where a TABS index, pageType and view-id names line
 * up: tab i uses q1settings_tab_<name>, q1settings_<name>_layout and that panel's buttons.
 * initViews looks up every input, prefills the account from history, wires the buttons and then
 * shows the tab in pageType. Each submit checks its fields locally, toasting and stopping at the
 * first problem, then sends one UserApi request under this page's request handler with a callback
 * from toastOnSuccess.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.database.bean.AccountHistory;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

import org.json.JSONObject;

import java.util.List;

/**
 * Account settings in three tabs (pageType 0, 1, 2): change the password, bind a phone, bind an
 * e-mail address (each binding: a code is sent, then checked with the ID card number).
 */
class SettingsPage extends BaseFragment {

    /**
     * The index is the tab number kept in pageType, and each name is spliced into view ids, so
     * order and spelling must match the layout.
     */
    private static final String[] TABS = {"pwd", "phone", "email"};

    /**
     * Kept for showTab, which runs later from tab clicks and looks the panels up each time.
     */
    private View root;
    private EditText accountInput;
    private Q1PasswordInput oldPasswordInput;
    private Q1PasswordInput newPasswordInput;
    private Q1PasswordInput confirmPasswordInput;
    private EditText phoneInput;
    private EditText phoneCodeInput;
    private EditText emailInput;
    private EditText emailCodeInput;
    /**
     * Shared by the phone and e-mail panels and sent with both verify requests.
     */
    private EditText idCardInput;

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_settings");
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_title_settings");
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        this.root = root;
        accountInput = (EditText) findView(root, "q1settings_account");
        oldPasswordInput = (Q1PasswordInput) findView(root, "q1settings_oldpwd");
        newPasswordInput = (Q1PasswordInput) findView(root, "q1settings_newpwd");
        confirmPasswordInput = (Q1PasswordInput) findView(root, "q1settings_newpwd1");
        phoneInput = (EditText) findView(root, "q1settings_phone");
        phoneCodeInput = (EditText) findView(root, "q1settings_phone_code");
        emailInput = (EditText) findView(root, "q1settings_email");
        emailCodeInput = (EditText) findView(root, "q1settings_email_code");
        idCardInput = (EditText) findView(root, "q1settings_idcard");

        List<AccountHistory> history = AccountHistoryDao.getInstance().getAll();
        // Prefills from the first entry getAll returns; with no history the field keeps the
        // layout's content.
        if (!history.isEmpty()) {
            accountInput.setText(history.get(0).getAccountName());
        }
        for (int i = 0; i < TABS.length; i++) {
            // Copied to a final local so each listener keeps its own tab number, 0 to 2.
            final int tab = i;
            findView(root, "q1settings_tab_" + TABS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        findView(root, "q1settings_pwd_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        findView(root, "q1settings_phone_getcode").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a number of only spaces counts as empty.
                String phone = phoneInput.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    SdkUtils.showToast(ResourceIds.stringOf("q1_hint_phone_empty"));
                    return;
                }
                // Only the number is checked before asking for a code.
                UserApi.sendVerifyCode(phone, toastOnSuccess("q1_hint_code_sent"), getRequestHandler());
            }
        });
        findView(root, "q1settings_phone_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneInput.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    SdkUtils.showToast(ResourceIds.stringOf("q1_hint_phone_empty"));
                    return;
                }
                // Number and code are required; the ID card number is sent as typed, even when
                // empty.
                if (TextUtils.isEmpty(phoneCodeInput.getText())) {
                    SdkUtils.showToast(ResourceIds.stringOf("Q1_InputVerifyCode"));
                    return;
                }
                UserApi.verifyIdentity(phone, phoneCodeInput.getText().toString().trim(), idCardInput.getText().toString().trim(),
                        toastOnSuccess("q1_hint_bind_phone_success"), getRequestHandler());
            }
        });
        findView(root, "q1settings_email_getcode").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    SdkUtils.showToast(ResourceIds.stringOf("q1_hint_email_empty"));
                    return;
                }
                // Same as the phone code request, but with the e-mail address.
                UserApi.sendEmail(email, toastOnSuccess("q1_hint_code_sent"), getRequestHandler());
            }
        });
        findView(root, "q1settings_email_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    SdkUtils.showToast(ResourceIds.stringOf("q1_hint_email_empty"));
                    return;
                }
                if (TextUtils.isEmpty(emailCodeInput.getText())) {
                    SdkUtils.showToast(ResourceIds.stringOf("Q1_InputVerifyCode"));
                    return;
                }
                // Mirrors the phone confirm, verifying through verifyEmail instead.
                UserApi.verifyEmail(email, emailCodeInput.getText().toString().trim(), idCardInput.getText().toString().trim(),
                        toastOnSuccess("q1_hint_bind_email_success"), getRequestHandler());
            }
        });
        // Opens on the tab pageType holds when the view is built, 0 (password) unless set earlier;
        // a value outside 0 to 2 leaves every panel hidden.
        showTab(pageType);
    }

    private void showTab(int tab) {
        // Kept in step so pageType always names the visible tab.
        pageType = tab;
        for (int i = 0; i < TABS.length; i++) {
            // Only the chosen panel stays in the layout and only its tab button is marked
            // selected.
            findView(root, "q1settings_" + TABS[i] + "_layout").setVisibility(i == tab ? View.VISIBLE : View.GONE);
            findView(root, "q1settings_tab_" + TABS[i]).setSelected(i == tab);
        }
        // The password tab needs no ID card, so the field hides there and shows on the phone and
        // e-mail tabs.
        idCardInput.setVisibility(tab == 0 ? View.GONE : View.VISIBLE);
    }

    private void changePassword() {
        // Only the account is trimmed; passwords keep their spaces.
        String account = accountInput.getText().toString().trim();
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        if (TextUtils.isEmpty(account)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_UserInfo"));
            return;
        }
        if (TextUtils.isEmpty(oldPassword)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo"));
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt"));
            return;
        }
        // Same inclusive rule as at registration: 6 characters pass, 17 fail.
        if (newPassword.length() < 6 || newPassword.length() > 16) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt2"));
            return;
        }
        // An empty confirmation has no check of its own and simply fails here, e.g. "abc123"
        // against "" gives the mismatch toast.
        if (!newPassword.equals(confirmPasswordInput.getText().toString())) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Equals"));
            return;
        }
        UserApi.changePassword(account, oldPassword, newPassword, toastOnSuccess("q1_hint_pwd_changed"), getRequestHandler());
    }

    /**
     * The string name is resolved only when the answer arrives.
     */
    private DefaultCallback toastOnSuccess(final String stringName) {
        return new DefaultCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // DefaultCallback's own handling runs before the toast.
                super.onResponse(response);
                // Uses the SDK's stored context rather than this page's views, so the toast does
                // not depend on the dialog still showing.
                Toast.makeText(SdkInternal.getInstance().getContext(), ResourceIds.stringOf(stringName), Toast.LENGTH_SHORT).show();
            }
        };
    }
}

/*
 * Account-and-password login page with a dropdown of saved accounts, plus links to password
 * recovery and registration. When it opens, it fills both fields from the first saved account and
 * decodes the stored password with EncodingUtil. The dropdown popup is built on first use from the
 * history DAO and reused afterwards, and picking a row fills both fields and closes it. doLogin
 * validates the input locally before calling UserApi.login with this page's request handler. Back
 * is reported disabled, while onBack opens the entry page.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.q1.sdk.internal.EncodingUtil;
import com.q1.sdk.internal.PayDismissListener;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.internal.database.bean.AccountHistory;
import com.q1.sdk.internal.report.UserApi;

import java.util.List;

class LoginFragment extends BaseFragment {

    private EditText accountInput;
    private Q1PasswordInput passwordInput;
    private View dropdownView;
    private PopupWindow historyPopup;
    private View loginButton;
    private View findPwdView;
    private TextView registerView;

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_login");
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_action_login_short");
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        accountInput = root.findViewById(ResourceIds.idOf("q1login_account"));
        passwordInput = root.findViewById(ResourceIds.idOf("q1login_pwd"));
        dropdownView = root.findViewById(ResourceIds.idOf("q1login_dropdown"));
        loginButton = root.findViewById(ResourceIds.idOf("q1login_login"));
        findPwdView = root.findViewById(ResourceIds.idOf("q1login_findpwd"));
        registerView = root.findViewById(ResourceIds.idOf("q1login_register"));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        findPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current account text, possibly empty, is handed to the recovery page.
                DialogManager.showFindPwdPage(accountInput.getText().toString());
            }
        });
        dropdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHistoryDropdown();
            }
        });


        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showRegisterDialog(true);
            }
        });

        fillLastAccount();
    }

    private void toggleHistoryDropdown() {
        // With no saved accounts, the arrow does nothing and no popup is built.
        if (!hasAccountHistory()) {
            return;
        }
        // The popup is created once and kept. Its rows come from the history read at that moment,
        // and its width from the password field's width at that moment.
        if (historyPopup == null) {
            historyPopup = createHistoryPopup();
        }
        if (historyPopup.isShowing()) {
            historyPopup.dismiss();
        } else {
            // Shown below the account field's parent view, offset 4 pixels down.
            historyPopup.showAsDropDown((View) accountInput.getParent(), 0, 4);
        }
    }

    private boolean hasAccountHistory() {
        return !AccountHistoryDao.getInstance().getAll().isEmpty();
    }

    private PopupWindow createHistoryPopup() {
        ListView listView = (ListView) LayoutInflater.from(SdkInternal.getInstance().getContext())
                .inflate(ResourceIds.layoutOf("q1_layout_account_history"), null);
        AccountHistoryAdapter adapter = new AccountHistoryAdapter(AccountHistoryDao.getInstance().getAll());
        // The adapter's select listener only closes the popup. Filling the fields is done by the
        // item-click listener below.
        adapter.setOnSelectListener(new AccountHistoryAdapter.OnHistorySelectListener() {
            @Override
            public void onSelect(AccountHistory account) {
                dismissHistoryDropdown();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountHistory account = (AccountHistory) parent.getAdapter().getItem(position);

                // A null item leaves the fields and the popup as they are.
                if (account != null) {
                    accountInput.setText(account.getAccountName());
                    // Saved passwords are stored encoded and are decoded before they go into the
                    // field.
                    passwordInput.setText(EncodingUtil.decode(account.getPassword()));
                    dismissHistoryDropdown();
                }
            }
        });
        PopupWindow popupWindow = new PopupWindow(listView, passwordInput.getWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Measures the list with unspecified size specs, since a MeasureSpec of 0 means
        // UNSPECIFIED.
        listView.measure(0, 0);
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    private void dismissHistoryDropdown() {
        if (historyPopup != null && historyPopup.isShowing()) {
            historyPopup.dismiss();
        }
    }

    private void doLogin() {
        String accountName = accountInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (TextUtils.isEmpty(accountName)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_UserInfo"));
            return;
        }

        // Only a minimum of 4 characters is enforced here. There is no 30-character limit like the
        // one the recovery page applies.
        if (accountName.length() < 4) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_UserInfo_Edit"));
            return;
        }

        if (!SdkUtils.isValidUsername(accountName)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_Account_Error"));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo"));
            return;
        }

        // Passwords shorter than 6 characters, such as "12345", are rejected unless the SDK is in
        // debug mode.
        if (!SdkInternal.getInstance().isDebugMode() && password.length() < 6) {
            SdkUtils.showToast(ResourceIds.stringOf("Q1_Tips_PWInfo_Eidt"));
            return;
        }

        UserApi.login(accountName, password, new PayDismissListener(), getRequestHandler(), false);
    }

    private void fillLastAccount() {
        List<AccountHistory> list = AccountHistoryDao.getInstance().getAll();
        // The first entry returned by the DAO fills both fields, and the cursor moves to the end
        // of the account text.
        if (!list.isEmpty()) {
            accountInput.setText(list.get(0).getAccountName());
            passwordInput.setText(EncodingUtil.decode(list.get(0).getPassword()));
            accountInput.setSelection(accountInput.getText().length());
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    protected void onBack() {
        // Going back from this page opens the entry page.
        DialogManager.showEntryPage();
    }
}

/*
 * Collects a real name and an id number and submits them for real-name verification through
 * UserApi. A successful reply stores login mode 1 and dismisses the page. Separately, onFinished
 * reports a login success built from the existing user info unless authType is 3. The constructor
 * arguments fix whether the page is cancelable and whether back is enabled, and cancelling only
 * dismisses the page.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.CallbackDispatcher;
import com.q1.sdk.internal.LoginPrefs;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

import org.json.JSONObject;

class IdAuthFragment extends BaseFragment {

    private EditText nameInput;
    private EditText idInput;
    private boolean cancelable = true;
    private boolean backEnabled = false;
    private int authType;

    /**
     * This constructor leaves back navigation disabled.
     */
    IdAuthFragment(int authType, boolean cancelable) {
        this.cancelable = cancelable;
        this.authType = authType;
    }

    IdAuthFragment(int authType, boolean cancelable, boolean back) {
        this.cancelable = cancelable;
        this.authType = authType;
        this.backEnabled = back;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_id_auth");
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_title_idauth");
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        nameInput = (EditText) findView(root, "q1idauth_name");
        idInput = (EditText) findView(root, "q1idauth_id");

        View confirmButton = findView(root, "q1idauth_confirm");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyIdentity(nameInput.getText().toString(), idInput.getText().toString());
            }
        });
    }

    private void verifyIdentity(String nameValue, String idValue) {
        // Both fields are only checked for emptiness. The name is checked first, so when both are
        // empty only the name message appears.
        if (TextUtils.isEmpty(nameValue)) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_name_empty"));
            return;
        }
        if (TextUtils.isEmpty(idValue)) {
            SdkUtils.showToast(ResourceIds.stringOf("q1_hint_id_empty"));
            return;
        }
        UserApi.verifyRealName(nameValue, idValue, new DefaultCallback() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // Login mode 1 is stored before the page is dismissed.
                LoginPrefs.getInstance().setLoginMode(1);
                IdAuthFragment.this.dismissTopPage();
            }
        }, getRequestHandler());
    }

    @Override
    public void onFinished() {
        super.onFinished();
        // The success notice depends only on authType, not on whether verification passed. It
        // fires every time this method runs with a type other than 3.
        if (authType != 3) {
            CallbackDispatcher.getInstance().notifyLoginSuccess(Q1UserInfo.createFromExisting());
        }
    }

    @Override
    public boolean isBackEnabled() {
        return backEnabled;
    }

    @Override
    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    protected void onCancel() {
        // Cancelling dismisses the page instead of running the base cancel handling.
        dismissTopPage();
    }
}

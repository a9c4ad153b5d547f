package com.q1.sdk.internal;

import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;

public class PayResultListener extends DefaultCallback {
    @Override
    public void onResponse(JSONObject result) {
        super.onResponse(result);
        DialogManager.dismissAllPages();
        // The real-name page is skipped only when getRealNameAfterRegister is 0. Its argument is
        // whether getRealNameAfterLogin equals 1.
        if (ServerConfig.getRealNameAfterRegister() != 0){
            DialogManager.showLoginIdAuth(ServerConfig.getRealNameAfterLogin() == 1);
        }
    }
}

package com.q1.sdk.internal.report;

import com.q1.sdk.internal.SdkUtils;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;

/**
 * Clears the loading dialog on both outcomes. On error it also shows the string resource passed as
 * msgResId.
 */
public class DefaultCallback implements OrderCallback {

    @Override
    public void onResponse(JSONObject response) {
        DialogManager.dismissLoading();
    }

    @Override
    public void onError(int code, int msgResId) {
        DialogManager.dismissLoading();
        SdkUtils.showToast(msgResId);
    }
}

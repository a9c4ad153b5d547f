/*
 * After DefaultCallback's own handling of a response, closes every dialog page through
 * DialogManager.
 */
package com.q1.sdk.internal;

import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;

public class PayDismissListener extends DefaultCallback {
    @Override
    public void onResponse(JSONObject result) {
        super.onResponse(result);
        DialogManager.dismissAllPages();
    }
}

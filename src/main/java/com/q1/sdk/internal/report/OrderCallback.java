/*
 * msgResId is an Android string resource id, the kind SdkUtils.showToast takes.
 */
package com.q1.sdk.internal.report;

import org.json.JSONObject;

/**
 * The answer to one server request: the response JSON on success, or the code with the string
 * resource that tells the user what went wrong.
 */
public interface OrderCallback {
    void onResponse(JSONObject response);

    void onError(int code, int msgResId);
}

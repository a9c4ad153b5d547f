/*
 * Share outcome: success, or a failure code and message, such as 3003 from shareBytes.
 */
package com.q1.sdk.callback;

public interface IQ1SdkShareCallback {
    void onShareSuccess();

    void onShareFailure(int code, String message);
}

/*
 * Outcome callback for payGoogle: purchase data with a signature on success, or a code and a
 * message.
 */
package com.q1.sdk.callback;

public interface IQ1GooglePayCallback {
    void onSuccess(String purchaseData, String signature);

    void onFailure(int code, String message);
}

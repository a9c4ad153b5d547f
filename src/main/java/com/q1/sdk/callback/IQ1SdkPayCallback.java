/*
 * Pay outcome, reported as a code and a message on either path.
 */
package com.q1.sdk.callback;

public interface IQ1SdkPayCallback {
    void onResponse(int code, String message);

    void onErrorResponse(int code, String message);
}

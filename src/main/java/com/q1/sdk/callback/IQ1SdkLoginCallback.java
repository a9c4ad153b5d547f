/*
 * Login outcome: the user's info, or an error code and a message.
 */
package com.q1.sdk.callback;

public interface IQ1SdkLoginCallback {
    void onLogin(Q1UserInfo userInfo);

    void onError(int code, String message);
}

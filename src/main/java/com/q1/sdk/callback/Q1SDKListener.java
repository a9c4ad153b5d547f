/*
 * Base listener whose bind-success hook only writes a log line unless a subclass overrides it.
 */
package com.q1.sdk.callback;

import com.q1.sdk.internal.SdkLog;

public abstract class Q1SDKListener {

    public void onBindSuccess(String openInfo){
        SdkLog.logInfo("Q1SDKListener", "Q1SDKListener onBindSuccess");
    }

}

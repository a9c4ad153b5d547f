package com.q1.sdk.internal;

import com.q1.sdk.internal.task.Request2;
import com.q1.sdk.internal.task.RequestError;

class RequestErrorLogger implements Request2.ErrorListener {
    @Override
    public void onError(Request2<?> request, RequestError error) {
        // Only prints the stack trace. The request is neither retried nor reported.
        error.printStackTrace();
    }
}

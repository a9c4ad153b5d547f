/*
 * A request-task error listener that only prints the error's stack trace and does nothing else.
 */
package com.q1.sdk.internal;

import com.q1.sdk.internal.task.RequestTask;
import com.q1.sdk.internal.task.RequestError;

class RequestErrorLogger implements RequestTask.ErrorListener {
    @Override
    public void onError(RequestTask<?> request, RequestError error) {
        error.printStackTrace();
    }
}

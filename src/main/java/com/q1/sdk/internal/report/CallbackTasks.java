/*
 * Schedules UI-side work on RequestTask.mainExecutor: showing the loading dialog for a request,
 * and turning a JSON response into a success or error call on an OrderCallback. A response counts
 * as success only when the shared resolver accepts its code; otherwise the command and code are
 * mapped to a string resource id for onError.
 */
package com.q1.sdk.internal.report;

import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.task.ApiErrorHandler;
import com.q1.sdk.internal.task.RequestTask;
import com.q1.sdk.ui.DialogManager;

import java.util.concurrent.Callable;

import org.json.JSONObject;

final class CallbackTasks {

    private static ResponseMessageResolver resolver = ResponseMessageResolver.getInstance();

    static RequestTask<Void> showLoading(final ApiErrorHandler handler) {
        // renew() runs on the calling thread, before the dialog task is queued.
        if (handler != null) handler.renew();
        return RequestTask.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DialogManager.showLoading(handler);
                return null;
            }
        }, RequestTask.mainExecutor);
    }

    static RequestTask<Void> runParsedCallback(final JSONObject response,
                                            final int command,
                                            final OrderCallback callback,
                                            final ApiErrorHandler handler) {
        // handler must not be null here, unlike in showLoading, because its token is read while
        // the task is built.
        return RequestTask.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                final int code = ResponseParser.getCode(response);
                SdkLog.logInfo("InnerCallbackParser code:" + code);
                if (callback != null) {
                    if (resolver.isSuccessCode(code)) {
                        callback.onResponse(response);
                    } else {
                        // For codes other than 0, 2, 3 and -9, a command with no message table,
                        // such as 9, makes this throw IllegalArgumentException.
                        int msgId = resolver.getResponseMessage(command, code);
                        callback.onError(code, msgId);
                    }
                }
                return null;
            }
        }, RequestTask.mainExecutor, handler.getToken());
    }
}

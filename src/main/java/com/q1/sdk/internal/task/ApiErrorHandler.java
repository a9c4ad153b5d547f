package com.q1.sdk.internal.task;

/**
 * Ties a page's (or a helper's) requests to one cancellation token. Cancelling, for example when
 * the user cancels the loading dialog, drops the results of the requests in flight; requests made
 * afterwards get a fresh token.
 */
public class ApiErrorHandler {

    private volatile Request2.CancellationToken token = new Request2.CancellationToken();

    public Request2.CancellationToken getToken() {
        return token;
    }

    public Request2.CancellationToken getExecutor() {
        return getToken();
    }

    public void cancel() {
        Request2.CancellationToken old = token;
        token = new Request2.CancellationToken();
        old.cancel();
    }

    /**
     * Called by LoadingDialog when the user cancels it.
     */
    public void onLoadingCancelled() {
        cancel();
    }
}

/*
 * The current token sits in a volatile field, so the page thread and request threads see the same
 * one. cancel marks it, and renew replaces it only after a cancel.
 */
package com.q1.sdk.internal.task;

/**
 * Ties a page's (or a helper's) requests to one cancellation token. Cancelling, for example when
 * the user cancels the loading dialog, drops the results of the requests in flight, also those
 * that read the token once their answer came; the next request started renews it.
 */
public class ApiErrorHandler {

    private volatile RequestTask.CancellationToken token = new RequestTask.CancellationToken();

    public RequestTask.CancellationToken getToken() {
        return token;
    }

    public void cancel() {
        token.cancel();
    }

    /** A new request after a cancel gets a fresh token. */
    public void renew() {
        // An uncancelled token is kept, so requests already sharing it stay tied together.
        // Requests still holding a cancelled token stay cancelled, because that object is never
        // reset.
        if (token.isCancelled()) {
            token = new RequestTask.CancellationToken();
        }
    }

    /**
     * Called by LoadingDialog when the user cancels it.
     */
    public void onLoadingCancelled() {
        cancel();
    }
}

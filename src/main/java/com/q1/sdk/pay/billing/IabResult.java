/*
 * Wraps one billing response code and its message, and answers whether it counts as success by
 * comparing the code with IabHelper's OK constant.
 */
package com.q1.sdk.pay.billing;

/**
 * The outcome of one billing operation: the store's response code (0 = OK, 1 = user cancelled,
 * 6 = error, 7 = item already owned, 8 = item not owned) and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Any response other than OK is a failure, including user cancellation and item already owned.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}

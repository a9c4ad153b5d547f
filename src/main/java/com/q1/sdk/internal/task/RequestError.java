/*
 * Exception for a task failure: its message is the cause's toString(), or null when there is no
 * cause.
 */
package com.q1.sdk.internal.task;

/**
 * The failure of a RequestTask: wraps what its callable or continuation threw.
 */
public class RequestError extends Exception {
    public RequestError(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}

package com.q1.sdk.internal.task;

/**
 * The step run after a Request2: receives the finished task and computes the next value.
 */
public interface TaskContinuation<T, R> {
    R compute(Request2<T> task) throws Exception;
}

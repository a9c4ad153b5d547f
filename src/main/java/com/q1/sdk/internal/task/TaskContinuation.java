/*
 * Defines the step that takes a finished RequestTask and turns it into the next value.
 */
package com.q1.sdk.internal.task;

/**
 * The step run after a RequestTask: receives the finished task and computes the next value.
 */
public interface TaskContinuation<T, R> {
    R compute(RequestTask<T> task) throws Exception;
}

/*
 * Receives the outcome of a permission request as a value of T.
 */
package com.q1.sdk.permission;

/**
 * Told the outcome of a permission request: the permissions granted, or the ones still denied.
 */
public interface PermissionAction<T> {
    void onAction(T data);
}

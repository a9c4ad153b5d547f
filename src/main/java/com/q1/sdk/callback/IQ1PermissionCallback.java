/*
 * Three permission outcomes: granted, denied this time, or always denied.
 */
package com.q1.sdk.callback;

public interface IQ1PermissionCallback {
    void onGranted();

    void onDenied();

    void onAlwaysDenied();
}

/*
 * Wraps Dialog's two constructors as the common base class for the SDK's own dialogs.
 */
package com.q1.sdk.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the SDK's own dialogs (pages, loading, web).
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}

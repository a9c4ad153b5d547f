/*
 * Transparent, untitled, cancelable loading dialog built on the q1_loading layout, with an
 * optional message and a handler that is told when the user cancels it.
 */
package com.q1.sdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.task.ApiErrorHandler;

public class LoadingDialog extends BaseDialog implements DialogInterface.OnCancelListener {

    private ApiErrorHandler listener;
    private TextView messageText;

    public LoadingDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView adds content, so this step comes
        // first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(ResourceIds.layoutOf("q1_loading"));
        messageText = findViewById(ResourceIds.idOf("q1_loading"));
        setCancelable(true);
        setOnCancelListener(this);
    }

    /**
     * Shows the dialog with this message.
     */
    public void showMessage(int resId) {
        messageText.setText(resId);
        this.show();
    }

    public void setListener(ApiErrorHandler listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onLoadingCancelled();
        }
    }

}

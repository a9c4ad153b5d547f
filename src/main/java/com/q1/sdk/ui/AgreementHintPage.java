/*
 * Shows the user agreement prompt, opens the agreement page on a tap of its text, and closes on
 * confirm. The decline button appears only when the page is cancelable, and it calls onCancel.
 */
package com.q1.sdk.ui;

import android.view.View;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.ServerConfig;

/**
 * Asks the user to read and accept the user agreement; declining cancels the flow when the page
 * is cancelable.
 */
class AgreementHintPage extends BaseFragment {

    /**
     * Decides both isCancelable and whether the decline button is visible.
     */
    private final boolean cancelable;

    AgreementHintPage(int pageType, boolean cancelable) {
        this.pageType = pageType;
        this.cancelable = cancelable;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_agreement_hint");
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_title_agreement");
    }

    @Override
    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public boolean isFullScreen() {
        // Always shown as a non-full-screen page.
        return false;
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        findView(root, "q1agreement_text").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkInternal.getInstance().openUrl(ServerConfig.getUserProtocolUrl());
            }
        });
        findView(root, "q1agreementhint_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting only dismisses the top page; nothing else is recorded here.
                dismissTopPage();
            }
        });
        View decline = findView(root, "q1agreementhint_cancel");
        // A GONE view takes no clicks, so onCancel is reachable from this button only when
        // cancelable is true.
        decline.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
    }
}

/*
 * A boxed page without a title: cancel closes it and shows the page below, confirm does the same
 * and then opens the settings page. isCancelable keeps its default, so the close button and title
 * bar always show.
 */
package com.q1.sdk.ui;

import android.view.View;

import com.q1.sdk.internal.ResourceIds;

/**
 * Suggests binding a phone to the account; "bind" opens the settings page.
 */
class PhoneHintPage extends BaseFragment {

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_phone_hint");
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        findView(root, "q1phonehint_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTopPage();
            }
        });
        findView(root, "q1phonehint_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed first, so the page below is shown again and settings goes on top of it,
                // with the hint no longer on the stack.
                dismissTopPage();
                DialogManager.showSettingsPage();
            }
        });
    }
}

/*
 * Non-cancelable, untitled hint that asks a guest whether to register. Cancel closes only this
 * page. Confirm clears the whole stack and opens the register or account page with isBind true.
 */
package com.q1.sdk.ui;

import android.view.View;

import com.q1.sdk.internal.ResourceIds;

class VisitorLoginHintPage extends BaseFragment {
    private View btnConfirm, btnCancel;


    public VisitorLoginHintPage() {
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_visitor_login_hint");
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);
        btnCancel = contentView.findViewById(ResourceIds.idOf("q1visitorhint_cancel"));
        btnConfirm = contentView.findViewById(ResourceIds.idOf("q1visitorhint_confirm"));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike confirm, this removes only the top page, so an earlier page on the stack
                // can come back; what happens when this is the only page depends on BaseFragment.
                VisitorLoginHintPage.this.dismissTopPage();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismissAllPages();
                DialogManager.showAccountPageOrRegister(true);
            }
        });
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

}

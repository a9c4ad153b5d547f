/*
 * Non-cancelable hint that either starts the stored intent or sends the guest to account
 * registration. Cancel starts the intent for a result and then clears the dialog stack. Confirm
 * clears the stack and opens the register or account page with isBind false.
 */
package com.q1.sdk.ui;

import android.content.Intent;
import android.view.View;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;

class VisitorIntentPage extends BaseFragment {
    private View btnConfirm, btnCancel;

    private Intent intent;

    public VisitorIntentPage(Intent intent) {
        this.intent = intent;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_visitor_hint");
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);
        btnCancel = contentView.findViewById(ResourceIds.idOf("q1visitorhint_cancel"));
        btnConfirm = contentView.findViewById(ResourceIds.idOf("q1visitorhint_confirm"));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent starts before the pages close; its result returns to the current
                // activity's onActivityResult with request code 1.
                SdkInternal.getInstance().getActivity().startActivityForResult(intent, 1);
                DialogManager.dismissAllPages();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismissAllPages();
                DialogManager.showAccountPageOrRegister(false);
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

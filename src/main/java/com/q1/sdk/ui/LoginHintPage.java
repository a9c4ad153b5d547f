/*
 * Fills the hint text with the platform name and wires two buttons: cancel leaves the hint,
 * confirm starts the third-party login with the values given to the constructor. With no title and
 * no close button, the title bar holds at most a back arrow and is hidden when no page lies below.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.report.DefaultCallback;
import com.q1.sdk.internal.report.UserApi;

/**
 * The third-party account the user picked is bound to another game account: offers to log in to
 * that account with it (UserType "1" Facebook, "2" Google).
 */
class LoginHintPage extends BaseFragment {

    /**
     * True when opened from the bound-account hint, where cancel closes every page instead of just
     * this one.
     */
    private final boolean fromSecondDiag;
    /**
     * These four values are passed unchanged to loginThirdParty.
     */
    private final String appId;
    private final String token;
    private final String userType;
    private final String openId;

    LoginHintPage(boolean fromSecondDiag, String appId, String token, String userType, String openId) {
        this.fromSecondDiag = fromSecondDiag;
        this.appId = appId;
        this.token = token;
        this.userType = userType;
        this.openId = openId;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_login_hint");
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public boolean isCancelable() {
        // With no close button and no page below, the back key does nothing, leaving only the two
        // buttons.
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);
        // Any other userType puts an empty name into the text, e.g. "3" gives "".
        String platform = "1".equals(userType) ? "Facebook" : "2".equals(userType) ? "Google" : "";
        TextView content = (TextView) findView(contentView, "q1loginhint_content");
        // The detail string takes the platform name as its format argument.
        content.setText(contentView.getContext().getString(ResourceIds.stringOf("q1_login_hint_detail"), platform));
        findView(contentView, "q1loginhint_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened from the bound-account hint, there is nothing below to go back to.
                if (fromSecondDiag) {
                    DialogManager.dismissAllPages();
                } else {
                    dismissTopPage();
                }
            }
        });
        findView(contentView, "q1loginhint_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs under this page's request handler; this listener does not close the page
                // itself.
                UserApi.loginThirdParty("1".equals(userType), appId, token, userType, openId, new DefaultCallback(), getRequestHandler());
            }
        });
    }
}

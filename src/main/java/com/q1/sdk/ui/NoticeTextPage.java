/*
 * A fixed text page under the find-password title: initViews may replace its heading, the service
 * button opens the customer-service address through DialogManager, and confirm closes only this
 * page, showing the one below.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.ServerConfig;

/**
 * A plain notice: the account has no phone bound, so its password cannot be found this way; the
 * user may contact customer service. An empty title keeps the default heading.
 */
class NoticeTextPage extends BaseFragment {

    /**
     * Null or empty leaves the layout's heading in place.
     */
    private final String title;

    NoticeTextPage(String title) {
        this.title = title;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_notice_text");
    }

    @Override
    public int getTitleResId() {
        return ResourceIds.stringOf("q1_action_findpwd");
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findView(root, "q1notice_title")).setText(title);
        }
        findView(root, "q1notice_service").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from ServerConfig; this page does not close itself before
                // opening it.
                DialogManager.showWebUrlWithTitle(ServerConfig.getServiceUrl(), true);
            }
        });
        findView(root, "q1notice_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTopPage();
            }
        });
    }
}

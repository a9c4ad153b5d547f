/*
 * Shows a small untitled hint saying the chosen account type is already bound, and carries the
 * bind request values on to the login hint. The constructor only stores the values. initViews
 * fills the message from a format string and wires both buttons, and each button first clears the
 * whole dialog stack through DialogManager. Confirm then opens LoginHintPage with the same appId,
 * token, userType and openId, and always passes fromSecondDiag as true.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;

/**
 * Non-cancelable hint that names the account type from userType: "1" shows Facebook, "2" Google,
 * and anything else an empty name.
 */
class BindedHintPage extends BaseFragment {
    private View btnCancel, btnConfirm;
    private TextView content;


    /**
     * These values are not used on this page except to be passed to DialogManager.showLoginHint on
     * confirm.
     */
    String appId;
    String token;
    String openId;
    String userType;
    boolean fromSecondDiag;

    public BindedHintPage(boolean fromSecondDiag, String appId, String token, String userType, String openId) {
        this.appId = appId;
        this.fromSecondDiag = fromSecondDiag;
        this.token = token;
        this.userType = userType;
        this.openId = openId;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_visitor_binded_hint");
    }

    @Override
    public boolean isFullScreen() {
        return false;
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
    public void initViews(View contentView) {
        super.initViews(contentView);
        btnCancel = contentView.findViewById(ResourceIds.idOf("q1visitorhint_cancel"));
        btnConfirm = contentView.findViewById(ResourceIds.idOf("q1visitorhint_confirm"));
        content = contentView.findViewById(ResourceIds.idOf("q1visitorhint_txt_content"));

        // A null userType or a missing string resource is caught here, and the text from the
        // layout stays as it is.
        try{
            if( userType.equals("1")){
                // getString with an argument formats the resource text, so the account type name
                // is put into it; for userType "1" that name is Facebook.
                content.setText(SdkInternal.getInstance().getContext().getResources().getString(ResourceIds.stringOf("q1_tourist_binded_hint_detail"), "Facebook"));
            }else if( userType.equals("2")){
                content.setText(SdkInternal.getInstance().getContext().getResources().getString(ResourceIds.stringOf("q1_tourist_binded_hint_detail"), "Google"));
            }else{
                content.setText(SdkInternal.getInstance().getContext().getResources().getString(ResourceIds.stringOf("q1_tourist_binded_hint_detail"), ""));
            }
        }catch ( Exception e){
            e.printStackTrace();
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismissAllPages();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first leaves the stack empty, so showPage has no previous dialog to
                // hide and the login hint becomes the only stacked page.
                DialogManager.dismissAllPages();
                DialogManager.showLoginHint(true, appId, token, userType, openId);
            }
        });
    }

}

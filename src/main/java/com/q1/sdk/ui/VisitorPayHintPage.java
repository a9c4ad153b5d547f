package com.q1.sdk.ui;

import android.view.View;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.pay.GooglePayHelper;

class VisitorPayHintPage extends BaseFragment {
    private View btnCancel, btnConfirm;


    String orderId ;
    String productId ;
    String currency   ;
    String amount    ;
    String notifyUrl ;
    String extra ;
    String sign   ;

    /**
     * Arguments are stored by name. amount is the third parameter and currency the fourth, while
     * startPurchase receives amount before currency.
     */
    public VisitorPayHintPage(String orderId, String productId, String amount, String currency, String notifyUrl, String extra, String sign) {
        this.orderId = orderId;
        this.productId = productId;
        this.currency = currency;
        this.amount = amount;
        this.notifyUrl = notifyUrl;
        this.extra = extra;
        this.sign = sign;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_visitor_hint2");
    }

    @Override
    public void onViewCreated(View contentView) {
        super.onViewCreated(contentView);
        btnCancel = contentView.findViewById(ResourceIds.idOf("q1visitorhint_cancel"));
        btnConfirm = contentView.findViewById(ResourceIds.idOf("q1visitorhint_confirm"));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismissAllPages();
                // Pages close before the purchase starts. amount + "" turns a null amount into the
                // text "null".
                GooglePayHelper.getInstance().startPurchase(SdkInternal.getInstance().getActivity(),   orderId, productId, amount+"", currency, notifyUrl, extra, sign);

            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm swaps this hint for the Google/Facebook login choice page.
                DialogManager.dismissAllPages();
                DialogManager.showVisitorLoginHint2();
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

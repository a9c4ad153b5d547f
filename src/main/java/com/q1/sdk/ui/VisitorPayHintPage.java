/*
 * Hint shown before a guest purchase. It holds the order values and lets the user pay at once or
 * bind an account first. Cancel clears the stack and starts the purchase through GooglePayHelper
 * with the stored values. Confirm clears the stack and opens the Google and Facebook binding page,
 * and the order is not resumed from here.
 */
package com.q1.sdk.ui;

import android.view.View;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.pay.GooglePayHelper;

class VisitorPayHintPage extends BaseFragment {
    private View btnCancel, btnConfirm;


    String serverId ;
    String user ;
    String item   ;
    String money    ;
    String orderNo ;
    String orderSign ;
    String currency   ;

    /**
     * The parameter order, with money before item, differs from the field order, but each value is
     * stored under its own name; callers must follow the constructor order.
     */
    public VisitorPayHintPage(String serverId, String user, String money, String item, String orderNo, String orderSign, String currency) {
        this.serverId = serverId;
        this.user = user;
        this.item = item;
        this.money = money;
        this.orderNo = orderNo;
        this.orderSign = orderSign;
        this.currency = currency;
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_visitor_hint2");
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);
        btnCancel = contentView.findViewById(ResourceIds.idOf("q1visitorhint_cancel"));
        btnConfirm = contentView.findViewById(ResourceIds.idOf("q1visitorhint_confirm"));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismissAllPages();
                // Pages close before the purchase starts. money + "" turns a null amount into the
                // text "null".
                GooglePayHelper.getInstance().startPurchase(SdkInternal.getInstance().getActivity(),   serverId, user, money+"", item, orderNo, orderSign, currency);

            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The binding page opens on an empty stack, so it has no page to return to.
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

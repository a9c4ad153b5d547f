/*
 * Wraps one BaseFragment in a dialog: onCreate builds a title bar from the page's flags, inserts
 * the page's own view below it and sizes the window from isFullScreen. Clicks on the arrow and
 * close button, and the back key, are forwarded to the page, which decides what closes. A dismiss
 * while the dialog is still on DialogManager's stack leaves the page alive; only after it has left
 * the stack does dismiss finish the page.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;

/**
 * The dialog that hosts one page, with a title bar (back arrow, title, close button) above it.
 * Hidden while a page covers it; finished once it has left DialogManager's stack.
 */
public class FragmentPagerDialog extends BaseDialog {

    /**
     * Must be set before the dialog is shown; onCreate and the key handlers use it without a null
     * check.
     */
    private BaseFragment page;

    public FragmentPagerDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The system never cancels the dialog on its own; closing always goes through the page's
        // onBack or onCancel.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setPage(BaseFragment page) {
        this.page = page;
    }

    public BaseFragment getPage() {
        return page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(ResourceIds.layoutOf("q1_dialog_pager"), null, false);
        ViewGroup content = root.findViewById(ResourceIds.idOf("q1pager_content"));
        // createView also runs the page's initViews, so the page's views exist before the title
        // bar is set up.
        content.addView(page.createView(inflater, content));

        TextView title = root.findViewById(ResourceIds.idOf("q1pager_title"));
        View back = root.findViewById(ResourceIds.idOf("q1pager_back"));
        View close = root.findViewById(ResourceIds.idOf("q1pager_close"));
        int titleResId = page.getTitleResId();
        // 0 means no title, so the text view keeps whatever the layout gives it.
        if (titleResId != 0) {
            title.setText(titleResId);
        }
        // INVISIBLE keeps the button's space in the bar. These flags are read once here; the
        // buttons do not follow later changes to the stack.
        back.setVisibility(page.isBackEnabled() ? View.VISIBLE : View.INVISIBLE);
        close.setVisibility(page.isCancelable() ? View.VISIBLE : View.INVISIBLE);
        // The bar is dropped only when it would hold nothing, as on LoginHintPage when no page
        // lies below it.
        if (titleResId == 0 && !page.isBackEnabled() && !page.isCancelable()) {
            root.findViewById(ResourceIds.idOf("q1pager_titlebar")).setVisibility(View.GONE);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.onBackArrowClick();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.onCancel();
            }
        });
        setContentView(root);

        // Full-screen pages fill both directions; the others wrap their content and show as a box.
        int size = page.isFullScreen() ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setLayout(size, size);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling, so the page alone decides whether the key goes back,
        // cancels or does nothing.
        page.onBack();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Still on the stack means the dialog is only hidden under another page, and its page must
        // stay alive to be shown again.
        if (!DialogManager.dialogStack.contains(this)) {
            page.finish();
        }
    }
}

/*
 * Builds an EditText and a toggle label in code inside a horizontal row; tapping the label flips
 * the field between hidden and visible password input and relabels it. Callers read and write the
 * text through getText and setText as with a plain EditText.
 */
package com.q1.sdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;

/**
 * A password field with a show/hide switch beside it. Used in layouts; android:hint is the
 * field's hint.
 */
public class Q1PasswordInput extends LinearLayout {

    /**
     * Both types are plain text and differ only in the variation, so switching keeps the same
     * keyboard class.
     */
    private static final int HIDDEN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int SHOWN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    private final EditText input;
    private final TextView toggle;
    /**
     * Mirrors the current input type; each tap flips it.
     */
    private boolean shown;

    public Q1PasswordInput(Context context) {
        this(context, null);
    }

    public Q1PasswordInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setInputType(HIDDEN);
        // Width 0 with weight 1 gives the field all the space the toggle leaves.
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        toggle = new TextView(context);
        // Values are pixels, not dp.
        toggle.setPadding(16, 8, 16, 8);
        addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            // Only the platform hint attribute is read; when it is absent getText returns null and
            // the field has no hint.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            input.setHint(a.getText(0));
            a.recycle();
        }
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setShown(!shown);
            }
        });
        // Gives the toggle its first label; the field already uses the hidden type.
        setShown(false);
    }

    private void setShown(boolean show) {
        shown = show;
        // Saved before the type change, which can move the cursor.
        int selection = input.getSelectionEnd();
        input.setInputType(show ? SHOWN : HIDDEN);
        // Clamped to the text: with no cursor getSelectionEnd gives -1, which becomes 0.
        input.setSelection(Math.max(0, Math.min(selection, input.length())));
        // The label names what a tap will do: while the password shows, it offers hide.
        int resId = ResourceIds.stringOf(show ? "q1_action_pwd_hide" : "q1_action_pwd_show");
        // A missing string gives 0, and the label then keeps its old text.
        if (resId != 0) {
            toggle.setText(resId);
        }
    }

    /**
     * The field's live Editable; callers call toString to take the value.
     */
    public Editable getText() {
        return input.getText();
    }

    public void setText(CharSequence text) {
        input.setText(text);
        // Puts the cursor after the new text.
        input.setSelection(input.length());
    }

    public void setHint(CharSequence hint) {
        input.setHint(hint);
    }
}

/*
 * Base for every SDK page: a subclass supplies its layout, title and title-bar flags, and the
 * hosting FragmentPagerDialog inflates it through createView, then forwards its arrow, close
 * button and back key to onBackArrowClick, onCancel and onBack. Pages read
 * DialogManager.dialogStack, which all pages share, to tell whether a page lies below them and
 * which dialog to show again when they close. finish runs onFinished once, after the dialog has
 * been dismissed off the stack.
 */
package com.q1.sdk.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.task.ApiErrorHandler;

/**
 * One SDK page. DialogManager hosts each page in its own FragmentPagerDialog and keeps the
 * dialogs on its stack; the page's view comes from getLayoutId(), its title bar from
 * getTitleResId() / isBackEnabled() / isCancelable().
 */
public abstract class BaseFragment {

    /**
     * Which step or variant of the page is showing (0 = the first).
     */
    protected int pageType;

    /**
     * The hosting dialog, null until attachDialog runs; while null the page shows no back arrow
     * and dismissTopPage does nothing.
     */
    private FragmentPagerDialog dialog;
    /**
     * One handler per page, created with it, so every request the page starts shares it for the
     * page's whole life.
     */
    private final ApiErrorHandler requestHandler = new ApiErrorHandler();
    /**
     * Guards finish so onFinished runs at most once, even if the dialog is dismissed again after
     * leaving the stack.
     */
    private boolean finished;

    /**
     * Layout resource that createView inflates without attaching; the dialog then adds it to its
     * content area.
     */
    public abstract int getLayoutId();

    /**
     * The title's string resource, 0 for none.
     */
    public abstract int getTitleResId();

    /**
     * Runs once the layout is inflated.
     */
    public void initViews(View root) {
    }

    /**
     * The page is finished: closed, or removed with the other pages.
     */
    public void onFinished() {
    }

    /**
     * Back arrow shown: by default when a page lies below this one.
     */
    public boolean isBackEnabled() {
        // Index 0 is the bottom: with dialogs [A, B], B gets the arrow (index 1) and A does not; a
        // dialog not on the stack gives -1, so no arrow either.
        return dialog != null && DialogManager.dialogStack.indexOf(dialog) > 0;
    }

    /**
     * Close button shown and the back key may cancel the page.
     */
    public boolean isCancelable() {
        return true;
    }

    public boolean isFullScreen() {
        return true;
    }

    /**
     * The back key: back to the page below, else cancel when the page allows it.
     */
    protected void onBack() {
        // Overrides of isBackEnabled or isCancelable change this path too; when both are false the
        // back key does nothing.
        if (isBackEnabled()) {
            dismissTopPage();
        } else if (isCancelable()) {
            onCancel();
        }
    }

    /**
     * The close button: the whole flow is given up.
     */
    protected void onCancel() {
        // Closes every page on the stack, not only this one; WebPage narrows this to its own page.
        DialogManager.dismissAllPages();
    }

    /**
     * The title bar's back arrow.
     */
    protected void onBackArrowClick() {
        onBack();
    }

    /**
     * Closes this page and shows the one it covered.
     */
    public void dismissTopPage() {
        if (dialog == null) {
            return;
        }
        // Checked before removal: only when this dialog was on top does another page need showing;
        // closing a covered page leaves the top one as it is.
        boolean top = !DialogManager.dialogStack.isEmpty() && DialogManager.dialogStack.peek() == dialog;
        // Removal must come before dismiss, because FragmentPagerDialog.dismiss finishes the page
        // only once its dialog is off the stack.
        DialogManager.dialogStack.remove(dialog);
        dialog.dismiss();
        if (top && !DialogManager.dialogStack.isEmpty()) {
            // The page below was hidden while covered, so it is shown again.
            DialogManager.dialogStack.peek().show();
        }
    }

    protected View findView(View root, String idName) {
        return root.findViewById(ResourceIds.idOf(idName));
    }

    /**
     * The page's requests share this handler: cancelling the loading dialog drops their answers.
     */
    public ApiErrorHandler getRequestHandler() {
        return requestHandler;
    }

    /**
     * Must be set before the dialog is created, since the title bar reads isBackEnabled then.
     */
    void attachDialog(FragmentPagerDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * initViews runs right after inflation, so subclasses look up their views there; the caller
     * adds the returned view.
     */
    View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(getLayoutId(), container, false);
        initViews(root);
        return root;
    }

    void finish() {
        if (!finished) {
            finished = true;
            onFinished();
        }
    }
}

/*
 * Base for the web pages: initViews creates a DefaultWebView in code, adds it to the layout's
 * container and hands it to the subclass's load. The title bar's contents follow showTitleBar, so
 * without it there is no title, arrow or close button. The back key, the close button and the
 * page's JavaScript close each close only this page, and the WebView is destroyed when the page
 * finishes.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.q1.sdk.internal.ResourceIds;

/**
 * A page around a DefaultWebView: the back key walks the web history first, and the web page's
 * close hook closes the page. Without a title bar only these two close it.
 */
abstract class WebPage extends BaseFragment {

    private final boolean showTitleBar;
    /**
     * Null until initViews runs; onBack and onFinished check for that.
     */
    protected WebView webView;

    WebPage(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
    }

    /**
     * Loads the content once the view exists.
     */
    protected abstract void load(WebView webView);

    /**
     * Title resource name; subclasses override it.
     */
    protected String getTitleName() {
        return "q1_title_web";
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.layoutOf("q1_layout_web");
    }

    @Override
    public int getTitleResId() {
        return showTitleBar ? ResourceIds.stringOf(getTitleName()) : 0;
    }

    @Override
    public boolean isBackEnabled() {
        // The arrow lives in the title bar, so without one it never shows, even with pages below.
        return showTitleBar && super.isBackEnabled();
    }

    @Override
    public boolean isCancelable() {
        return showTitleBar;
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        // Made here so its close hook can call this page's dismissTopPage.
        webView = new DefaultWebView(root.getContext()) {
            @Override
            protected void doClose() {
                dismissTopPage();
            }
        };
        ((ViewGroup) findView(root, "q1web_container")).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Called after the view is in its container, so load may navigate at once.
        load(webView);
    }

    @Override
    protected void onBack() {
        // Web history first: after following one link, the first back returns to the previous web
        // page and the second closes this page. Unlike the base, this closes even with no title
        // bar.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismissTopPage();
        }
    }

    @Override
    protected void onCancel() {
        // Closes only this page, where the base onCancel closes all pages.
        dismissTopPage();
    }

    @Override
    public void onFinished() {
        super.onFinished();
        if (webView != null) {
            // Frees the WebView once the page has left the stack for good.
            webView.destroy();
        }
    }
}

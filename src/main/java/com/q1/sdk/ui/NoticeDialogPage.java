/*
 * Renders a given HTML string in a WebPage sized to its content; the title bar, titled
 * "q1_title_notice", shows only when showTitleBar is set.
 */
package com.q1.sdk.ui;

import android.webkit.WebView;

/**
 * A notice whose text (HTML) came with the data, shown in a box.
 */
class NoticeDialogPage extends WebPage {

    private final String data;

    NoticeDialogPage(String data, boolean showTitleBar) {
        super(showTitleBar);
        this.data = data;
    }

    @Override
    protected String getTitleName() {
        return "q1_title_notice";
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    protected void load(WebView webView) {
        // Loaded as UTF-8 HTML with no base URL and no history URL, so the string alone makes up
        // the page.
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }
}

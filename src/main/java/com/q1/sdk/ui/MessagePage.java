/*
 * A WebPage that always has its title bar, titled from the "q1_title_message" string, and loads
 * its URL once the view exists.
 */
package com.q1.sdk.ui;

import android.webkit.WebView;

/**
 * The player's messages, a web page shown full screen under the title "messages".
 */
class MessagePage extends WebPage {

    private final String url;

    MessagePage(String url) {
        super(true);
        this.url = url;
    }

    @Override
    protected String getTitleName() {
        // Resource name, resolved by WebPage.getTitleResId through ResourceIds.stringOf.
        return "q1_title_message";
    }

    @Override
    protected void load(WebView webView) {
        webView.loadUrl(url);
    }
}

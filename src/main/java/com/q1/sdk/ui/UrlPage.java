/*
 * Loads a URL into a full-screen WebPage, with or without the title bar as given.
 */
package com.q1.sdk.ui;

import android.webkit.WebView;

/**
 * A web address shown full screen.
 */
class UrlPage extends WebPage {

    private final String url;

    UrlPage(String url, boolean showTitleBar) {
        super(showTitleBar);
        this.url = url;
    }

    @Override
    protected void load(WebView webView) {
        webView.loadUrl(url);
    }
}

/*
 * Loads a URL into a WebPage sized to its content; with showTitleBar set it takes WebPage's
 * default web title.
 */
package com.q1.sdk.ui;

import android.webkit.WebView;

/**
 * A web address shown in a box over the game.
 */
class UrlDialogPage extends WebPage {

    private final String url;

    UrlDialogPage(String url, boolean showTitleBar) {
        super(showTitleBar);
        this.url = url;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    protected void load(WebView webView) {
        webView.loadUrl(url);
    }
}

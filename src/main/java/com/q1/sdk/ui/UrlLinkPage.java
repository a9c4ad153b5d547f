/*
 * Loads a URL in a WebPage with its title bar, after replacing DefaultWebView's client so that
 * only the first address loads inside. Every later navigation the page asks for is handed to
 * another app through an ACTION_VIEW intent.
 */
package com.q1.sdk.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web address shown with its title bar; links the page opens go to the browser.
 */
class UrlLinkPage extends WebPage {

    private final String url;

    UrlLinkPage(String url) {
        super(true);
        this.url = url;
    }

    @Override
    protected void load(WebView webView) {
        // Set before loadUrl so the client is in place from the start; loadUrl itself does not go
        // through shouldOverrideUrlLoading, so the first page still loads here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                // Lets startActivity run from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When no app can open the link, the failure is only logged.
                try {
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // True in every case, so the WebView never leaves the first page itself, even if
                // no app took the link.
                return true;
            }
        });
        webView.loadUrl(url);
    }
}

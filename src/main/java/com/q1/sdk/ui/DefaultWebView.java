/*
 * Configures a WebView that runs JavaScript, loads every link itself, and exposes a close bridge
 * whose call is moved to the main thread and ends in doClose.
 */
package com.q1.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's WebView: JavaScript on, links stay inside, and a page may close its host with
 * window.q1sdk.close(), which calls doClose() on the main thread.
 */
public class DefaultWebView extends WebView {

    /**
     * Name the bridge object is exposed under in page JavaScript, i.e. window.q1sdk.
     */
    public static final String JS_NAME = "q1sdk";

    public DefaultWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public DefaultWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // False lets this WebView load the link itself instead of handing it to another
                // app; UrlLinkPage replaces this client.
                return false;
            }
        });
        // Only methods marked with JavascriptInterface on this object are reachable from the page.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void close() {
                // Bridge calls arrive on a background thread while closing touches views, so the
                // work is posted to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        doClose();
                    }
                });
            }
        }, JS_NAME);
    }

    /**
     * The page asked to be closed; hosts override this to close themselves.
     */
    @JavascriptInterface
    protected void doClose() {
    }
}

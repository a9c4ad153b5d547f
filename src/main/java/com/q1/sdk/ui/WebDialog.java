/*
 * Full-screen dialog that hosts a WebView and is opened by DialogManager outside the page stack.
 * The constructor builds the WebView and places it in the q1_dialog_webview layout beside a
 * progress bar and an optional title bar. It also wires page progress, page title, back and close.
 * loadUrl and loadUrlWithTitle load a URL and then show the dialog. The back key steps back
 * through web history and closes the dialog only when no history is left.
 */
package com.q1.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;

class WebDialog extends BaseDialog {

    private WebView webView;
    private Activity activity;
    private ProgressBar progressBar;
    private RelativeLayout titleLayout;
    private ImageView backButton;
    private ImageView closeButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // onCreate runs on the first show, after the constructor, so these window flags take
        // effect when the dialog first appears.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // immersive full screen; sticky immersive flags from KitKat on
        int uiFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 6918 : 2823;
        window.getDecorView().setSystemUiVisibility(uiFlags);
    }


    public WebDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        // The context must be an Activity; any other context makes this cast throw, and
        // construction fails.
        activity = (Activity) context;
        webView = createWebView(context, getWindow().getDecorView());
        // Software layering turns off hardware acceleration for this WebView only.
        webView .setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // If the layout or a view lookup fails, the bare WebView becomes the content and fields
        // not yet assigned stay null. The progress, title, back and close handlers below and
        // loadUrlWithTitle check for null.
        try {
            View contentView = LayoutInflater.from(getContext()).inflate(ResourceIds.layoutOf("q1_dialog_webview"), null, false);
            FrameLayout layout = contentView.findViewById(ResourceIds.idOf("q1dialog_webview"));
            layout.addView(webView);
            progressBar = contentView.findViewById(ResourceIds.idOf("q1dialog_web_progressbar"));
            titleLayout = contentView.findViewById(ResourceIds.idOf("q1_web_title_layout"));
            backButton = contentView.findViewById(ResourceIds.idOf("q1_iv_back"));
            closeButton = contentView.findViewById(ResourceIds.idOf("q1_iv_close"));
            titleText = contentView.findViewById(ResourceIds.idOf("q1_tv_title"));
            setContentView(contentView);
        } catch (Exception e) {
            setContentView(webView);
        }
        // The dialog is cancelable, so the back key can close it once onBackPressed finds no web
        // history left.
        setCancelable(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressBar != null) {
                    // At 100 the bar hides; any lower value shows it again and sets its progress,
                    // so each new load brings it back. Example: 40 shows the bar at 40, then 100
                    // hides it.
                    if (newProgress >= 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (progressBar.getVisibility() == View.GONE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        progressBar.setProgress(newProgress);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (titleText != null) {
                    titleText.setText(title);
                }
            }

        });
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no history this button does nothing; the close button or the back key
                    // closes the dialog.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

    }

    void loadUrl(String url) {
        webView.loadUrl(url);
        show();
    }

    void loadUrlWithTitle(String url, boolean showTitleBar) {
        webView.loadUrl(url);
        // The title bar is only ever made visible here. Passing false leaves it as the layout sets
        // it, and without the layout there is no bar.
        if (showTitleBar && titleLayout != null) {
            titleLayout.setVisibility(View.VISIBLE);
        }
        show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(Context context, View contentView) {
        // doClose is overridden to dismiss this dialog; how page script reaches it is decided in
        // DefaultWebView.
        return new DefaultWebView(context) {

            @Override
            @JavascriptInterface
            protected void doClose() {
                dismiss();
            }

        };
    }


    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        // Logged on every dismiss, whether it comes from doClose, the close button or the back
        // key.
        Log.e("SdkDebug", "dismiss");
        super.dismiss();
    }
}

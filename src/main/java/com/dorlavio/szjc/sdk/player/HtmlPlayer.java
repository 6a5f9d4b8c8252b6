/*
 * Builds a WebView in code, configures it from the intent's extras and loads the url extra after
 * passing it through toUrl. The activity forwards pause, resume and destroy to the WebView, so
 * page media and timers follow the activity's lifecycle. The Back key walks the page history
 * before it leaves the activity.
 */
package com.dorlavio.szjc.sdk.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an HTML resource full screen: the "url" extra is a web address or a local file path
 * (optionally with a #fragment); with the "scale" extra the page can be zoomed.
 */
public class HtmlPlayer extends Activity {
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Without the extra (default false) the page keeps its normal layout and cannot be zoomed;
        // with it, wide viewport plus overview mode fits the page to the screen and pinch zoom is
        // enabled.
        boolean scale = getIntent().getBooleanExtra("scale", false);
        settings.setUseWideViewPort(scale);
        settings.setLoadWithOverviewMode(scale);
        settings.setBuiltInZoomControls(scale);
        // Pinch zoom still works; only the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(toUrl(getIntent().getStringExtra("url")));
    }

    /** A path becomes a file: URL; addresses with a scheme are kept. */
    static String toUrl(String url) {
        if (url == null) {
            return "about:blank";
        }
        if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        }
        return "file://" + url;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while history remains; only when none is left does the
        // activity handle it as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}

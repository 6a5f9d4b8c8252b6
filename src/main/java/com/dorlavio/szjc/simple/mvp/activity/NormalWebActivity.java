/*
 * Shows one web page in a WebView that is created in code and added to the layout's framelayout.
 * The title bar's left button closes the screen. The title follows the page title each time a page
 * finishes loading. The WebView is destroyed together with the activity.
 */
package com.dorlavio.szjc.simple.mvp.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.base.BaseModelActivity;
import com.dorlavio.szjc.simple.bean.ConstData;
import com.velvalix.frame.baseui.mvp.Presenter;

import java.nio.charset.Charset;

/**
 * 普通网页页面：extra "url" 为地址，load_action 为 load_larg_post 时以 extra "param" 作 POST 正文
 */
public class NormalWebActivity extends BaseModelActivity {

    private WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.app_activity_privacy;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        titleBar.getLeft_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Created here rather than in the layout, so this class owns it and has to destroy it in
        // onDestroy.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                titleBar.getTitle_text().setText(view.getTitle());
            }
        });
        ((FrameLayout) findViewById(R.id.framelayout)).addView(webView,
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        String url = getIntent().getStringExtra("url");
        String param = getIntent().getStringExtra("param");
        // With no url the page stays blank, but the title bar still closes the screen.
        if (url == null) {
            return;
        }
        // A POST happens only when the action matches and a param exists; a missing param falls
        // back to a GET of the url. The param is sent as UTF-8 bytes, e.g. a=1&b=2 as seven bytes.
        if (ConstData.LOAD_LARG_POST.equals(getIntent().getStringExtra("load_action")) && param != null) {
            webView.postUrl(url, param.getBytes(Charset.forName("UTF-8")));
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public Presenter getPresenter() {
        return null;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}

/*
 * Shows a page in a WebView, taking its address from the "url" intent extra, with a back icon that
 * closes the screen. Settings are applied before the first load, so JavaScript, file access and
 * wide viewport are in effect for it. The page is requested with a DeviceId header, but only when
 * the network is available; otherwise a toast asks the user to check the network. The lifecycle
 * overrides wrap the framework calls with NBS tracing and change no behaviour.
 */
package com.dorlavio.szjc.subject.tools.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.subject.tools.SubjectToolsManager;
import com.velvalix.frame.netutil.http.network.NetworkUtils2;
import com.velvalix.frame.utils.device.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

@NBSInstrumented
public class STWebGGBActivity extends Activity {
    WebView webView;
    ImageView backButton;

    WebSettings webSettings;
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_ggb_activity);
        webView = (WebView) findViewById(R.id.ggb_web);
        backButton = (ImageView) findViewById(R.id.back_iv);
        assert savedInstanceState != null;

        // A missing extra gives null here, which is passed on to loadUrl.
        url = getIntent().getStringExtra("url");
        // Must run before loadPage, so the page loads with these settings and clients in place.
        initWebView();
        loadPage(url);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        NBSAppInstrumentation.activityCreateEndIns();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        webSettings = webView.getSettings();
        // Turning off the app cache makes each load fetch the page again rather than reuse cached
        // files.
        webSettings.setAppCacheEnabled(false);

        // 默认支持JavaScript启用
        webSettings.setJavaScriptEnabled(true);
        // 默认支持文件流启用
        webSettings.setAllowFileAccess(true);
        // 支持viewport宽度
        webSettings.setUseWideViewPort(true);
        // 页面缩放至屏幕宽度
        webSettings.setLoadWithOverviewMode(true);
        //加载图片
        webSettings.setBlockNetworkImage(false);
        // Lets page media start without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        //支持js对话框
        webView.setWebChromeClient(new WebChromeClient());
        // Routes the WebViewClient through the NBS wrapper; a plain WebViewClient keeps navigation
        // inside this WebView instead of an external browser.
        com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument.setWebViewClient(webView, new WebViewClient());
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                NBSActionInstrumentation.onLongClickEventExit();
                // Returning true consumes the long press, which blocks the WebView's default text
                // selection and context menu.
                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an HTTPS page load HTTP subresources; the setting exists only from API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

    }

    private void loadPage(String parse) {


        // Uses SubjectToolsManager's context, so that class must be initialized before this screen
        // opens.
        if (NetworkUtils2.isNetworkAvailable(SubjectToolsManager.getContext())) {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            // The header goes only on this top-level request, not on the page's subresource or
            // later navigation requests.
            extraHeaders.put("DeviceId", DeviceUtils.getDeviceId(SubjectToolsManager.getContext()));
            webView.loadUrl(parse,extraHeaders);
        }else {
            Toast.makeText(SubjectToolsManager.getContext(),"请检查网络",Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        // Back is not redirected to webView.goBack(), so it closes the screen rather than stepping
        // back in page history.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        com.networkbench.agent.impl.background.NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityStartEndIns();

    }

    @Override
    protected void onStop() {
        com.networkbench.agent.impl.background.NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }


}

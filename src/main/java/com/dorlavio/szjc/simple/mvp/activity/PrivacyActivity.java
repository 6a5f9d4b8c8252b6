/*
 * Shows one of three web pages in a WebView under a themed title bar, chosen by the "type" intent
 * extra: a bundled privacy page, a remote contact page, or a bundled eye-protection page. onCreate
 * pushes tablets to landscape and phones to portrait. initData then styles the status and title
 * bars, builds and configures the WebView, adds it to the frame and loads the chosen page. The
 * eye-protection page sends JSON through JavaScript prompt() calls that switch off or set the
 * reminder held by ProtectEyeHelper. Each finished page puts its title into the title bar, and
 * releaseResources tears the WebView down and clears the field.
 */
package com.dorlavio.szjc.simple.mvp.activity;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSWebChromeClient;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.read.view.StatusBarUtil;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.base.BaseModelActivity;
import com.dorlavio.szjc.simple.bean.WebCommandBean;
import com.dorlavio.szjc.simple.mvp.presenter.ActivityPresenter;
import com.dorlavio.szjc.simple.utils.ProtectEyeHelper;
import com.dorlavio.szjc.simple.utils.ScreenUtils;
import com.dorlavio.szjc.simple.utils.SimpleChildThemeHelper;
import com.dorlavio.szjc.simple.utils.view.TitleView;
import com.velvalix.frame.baseui.mvp.View.TitleBar;

/**
 * 隐私声明
 */
@NBSInstrumented
public class PrivacyActivity extends BaseModelActivity {

    /**
     * Created in initData and released in releaseResources; it is null before the first call and
     * after the second.
     */
    private   WebView  webView;
    /**
     * Set by createTitleBar; initData reads its divider line, so createTitleBar must run before
     * initData.
     */
    private TitleView titleView;

    @Override
    public ActivityPresenter getPresenter() {
        // No presenter is used; all work happens in this activity.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts the trace; the matching end call is the last line, so the traced span includes
        // the orientation logic.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // An orientation request is made only when a change is needed: tablets held in portrait
        // are switched to landscape, and phones held in landscape are switched to portrait.
        if(ScreenUtils.isTabletDevice(activity)){
           if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
           }
        }else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void initData(Bundle bundle) {
        if (SimpleChildThemeHelper.isStudentUser()) {
            // Student users get the child theme: an image-backed status bar in light mode, and a
            // themed title bar whose back icon closes the screen.
            StatusBarUtil.setStatusBarColor(this, 0).setBackgroundResource(R.drawable.icon_child_statusbar);
            StatusBarUtil.setStatusBarLightMode(this, true);
            SimpleChildThemeHelper.setChildThemeTitleBar(getApplicationContext(), (TitleView) titleBar, "联系我们");
            SimpleChildThemeHelper.setChildThemeTitleBarBackIcon(getApplicationContext(), (TitleView) titleBar, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    finish();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        } else {
            StatusBarUtil.setStatusBarStyle(this);

            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.back);
            if (ScreenUtils.isTabletDevice(this)) {
                drawable = ContextCompat.getDrawable(this, R.drawable.back);
                titleBar.getTitle_text().setTextColor(Color.parseColor(SzjcSdk.textColor));
            } else {
                drawable = ContextCompat.getDrawable(this, R.drawable.pep_back_gray);
                titleBar.getTitle_text().setTextColor(Color.parseColor(SzjcSdk.blackColor));
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set
            // first; the box is shifted 15 px right, so a 24x24 icon spans x 15 to 39.
            drawable.setBounds(15, 0, drawable.getIntrinsicWidth()+15, drawable.getIntrinsicHeight());
            titleBar.getLeft_button().setBackground(null);
            // The bar color comes from the session's theme color string; Color.parseColor throws
            // IllegalArgumentException if that string is not a valid color.
            titleBar.get_view().setBackgroundColor(Color.parseColor(SessionManager.getInstance().getThemeColor()));
            // Uses the typed titleView field because getLine() belongs to TitleView.
            titleView.getLine().setVisibility(View.VISIBLE);
            titleBar.getLeft_button().setCompoundDrawables(drawable, null, null, null);
            titleBar.getLeft_button().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    finish();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            titleBar.getRight_button().setVisibility(View.GONE);
        }
        StatusBarUtil.addMarginTop(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));




        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.framelayout);
        webView=new WebView(getApplicationContext());
        WebSettings webSettings=webView.getSettings();
        webSettings.setAppCacheEnabled(false);//不使用Application Caches缓存

        // JavaScript must stay on because the prompt-based command channel below depends on it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        //支持多窗口
        webSettings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Only prompts whose text contains "timeValue" are treated as commands and parsed
                // as WebCommandBean JSON. A time of "-1" turns the reminder off and stops its
                // countdown. Any other value is read as minutes: "45" turns the reminder on with
                // 45 minutes, resets the counter and starts the countdown again. A non-numeric
                // time makes Integer.parseInt throw NumberFormatException.
                if(message.contains("timeValue")){
                    Gson gson = new Gson();
                    WebCommandBean webCommandBean = NBSGsonInstrumentation.fromJson(gson, message, WebCommandBean.class);
                    if (webCommandBean != null) {
                        if (webCommandBean.getTime().equals("-1")) {
                            ProtectEyeHelper.getInstance().toggleProtectEye(false).stopCountDown();
                        } else {
                            ProtectEyeHelper.getInstance().toggleProtectEye(true)
                                    .setTimeOfProtectEye(Integer.parseInt(webCommandBean.getTime()));
                            ProtectEyeHelper.getInstance().resetCounter().startCountDown();
                        }
                    }
                }
                // Every prompt, whether a command or not, still goes through the default handling
                // afterwards.
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message,final JsResult result) {
                // The alert() text is shown in a dialog titled with the eye-protection mode name,
                // and then the default alert handling runs as well.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                AlertDialog alertDialog = builder.setTitle("护眼模式").setMessage(message).create();
                alertDialog.show();
                return super.onJsAlert(view, url, message, result);
            }
            @Override
            public void onProgressChanged(WebView webview, int newProgress) {
                // Passes each progress update to the instrumentation JavaScript hook before the
                // default handling.
                NBSWebChromeClient.initJSMonitor(webview,newProgress);
                super.onProgressChanged(webview, newProgress);
            }
        });
        // The version check is needed because setMixedContentMode exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //注意web端https的话，android端可以加载http
        }

        // Returning true consumes every long press, so the WebView's own long-press handling, such
        // as text selection, never runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                NBSActionInstrumentation.onLongClickEventEnter(view, this);
                NBSActionInstrumentation.onLongClickEventExit();
                //消费长按事件
                return true;
            }
        });


        // The client is installed through the instrumentation helper. onPageFinished replaces the
        // title bar text with the loaded document's title, overriding any title set earlier.
        NBSWebLoadInstrument.setWebViewClient(webView, new NBSWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                titleBar.getTitle_text().setText(view.getTitle());
                super.onPageFinished(view, url);
            }
        });

        // The view is added in code and stretched to fill the frame in both directions.
        frameLayout.addView(webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        Bundle extras = getIntent().getExtras();
        // The "type" extra selects the page, and any other value leaves the WebView empty.
        // getExtras() is dereferenced without a check, so the activity must be started with
        // extras.
        if(extras.getString("type")!=null){
            String type = extras.getString("type");
            if(type.equals("privacy")){
                webView.loadUrl("file:///android_asset/privacy.html");
            }else if(type.equals("about_us")){
                webView.loadUrl("https://resources.example/contact/index.html");
            }else if(type.equals("protect_eye")){
                webView.loadUrl("file:///android_asset/Eyeshield.html");
            }
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // The null check, together with the reset at the end, makes any second call do nothing.
        if (webView != null) {

            // The view is blanked and its back history cleared before destroy. It is then detached
            // from its parent so the layout no longer holds the destroyed view.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            webView.destroy();
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView = null;
        }
    }

    @Override
    public TitleBar createTitleBar() {
        // Kept in a field so initData can reach TitleView-only members such as getLine().
        titleView= new TitleView(this);
        return titleView;
    }


    @Override
    public int getLayoutId() {
        return R.layout.app_activity_privacy;
    }
    /**
     * This and the remaining lifecycle overrides only wrap the superclass call with
     * instrumentation calls and add no behavior of their own.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}

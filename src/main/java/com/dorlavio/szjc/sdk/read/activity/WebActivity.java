/*
 * Opens the page given in the "url" intent extra inside a WebFragment placed in R.id.base_content,
 * under a TitleBar whose back button shows the pep_back icon. createTitleBar creates titleBar3,
 * which initViews then styles, so it must run first or initViews hits a null field. When the extra
 * is null or empty, finish is called. No presenter, loading view or empty view is supplied, and
 * the lifecycle overrides only wrap the super calls with instrumentation calls.
 */
package com.dorlavio.szjc.sdk.read.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.BasePepActivity;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.IconProgressView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.dorlavio.szjc.sdk.read.fragment.WebFragment;
import com.dorlavio.szjc.sdk.view.TitleBar;

@NBSInstrumented
public class WebActivity extends BasePepActivity {
    /**
     * Set only in createTitleBar and used in initViews.
     */
    private TitleBar titleBar3;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.pep_back);
        assert drawable != null;
        // Bounds move the icon 15 px to the right while keeping its size; for a 24 px wide icon,
        // left is 15 and right is 39.
        drawable.setBounds(15, 0, 15 + drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The background is cleared so that only the compound drawable set on the next line shows.
        titleBar3.getBackButton().setBackground(null);
        titleBar3.getBackButton().setCompoundDrawables(drawable, null, null, null);
        String url = getIntent().getStringExtra("url");
        // A null or empty URL calls finish.
        if(TextUtils.isEmpty(url)){
            finish();
        }
        // replace swaps out whatever fragment is already in base_content, and the "web" tag lets
        // it be found again.
        getSupportFragmentManager().beginTransaction().replace(R.id.base_content, WebFragment.newInstance(url, null), "web").commit();
    }
    @Override
    protected void bindViews() {

    }

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {

    }

    @Override
    public CustomDialogView createTitleBar() {
        // The bar is also kept in titleBar3 so initViews can restyle its back button.
        titleBar3 = new TitleBar(this);
        return titleBar3;
    }

    @Override
    protected void onDataReady() {

    }

    @Override
    public IconProgressView createLoadingView() {
        return null;
    }

    @Override
    public TitleView2 createEmptyView() {
        return null;
    }

    @Override
    public ViewContracts.CompletionCallback createPresenter() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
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

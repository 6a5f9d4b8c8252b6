/*
 * Base activity that places every subclass layout in a shared frame with a title bar, a content
 * area, hidden empty and error views and an optional refresh wrapper. onCreate sets the order:
 * setContentView builds the frame and setupViews asks the subclass for its title bar,
 * createPresenter result and state views. Then views are bound, initViews runs, and initData comes
 * last. The typed presenter from getPresenter is obtained lazily and detached in onDestroy, which
 * also unregisters EventBus and drops the loading dialog and pending handler messages. Analytics
 * hooks run on resume, on pause and for each touch event.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dorlavio.szjc.sdk.base.view.LoadingDialog;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.analytics.PageEventDispatcher;
import com.velvalix.frame.baseui.R;
import com.velvalix.frame.baseui.kit.ButterKnifeHelper;
import com.velvalix.frame.baseui.mvp.MvpView;
import com.velvalix.frame.baseui.mvp.Presenter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.stats.agent.StatAgent;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity<P extends Presenter> extends SupportActivity implements MvpView<P> {

    private String tag = "BaseActivity";

    protected Activity activity;

    private P presenter;
    protected SideMenuView mvpPresenter;

    protected FrameLayout titleContainer;
    private Unbinder unbinder;
    protected FrameLayout contentContainer;
    protected LoadingDialog loadingDialog;

    protected LinearLayout rootLayout;

    protected TitleBar titleBar;
    protected LoadingView2 emptyView;
    protected EmptyView errorView;

    /**
     * Set in onResume and cleared in onStop and onDestroy, but not in onPause.
     */
    private boolean isResumed = false;
    /**
     * 是否使用刷新布局
     */
    private boolean refreshEnabled = false;
    protected SmartRefreshLayout refreshLayout;
    /**
     * A message with what 17476 dismisses the loading dialog; returning false lets the Handler's
     * own handleMessage run too.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 17476:
                    dismissLoadingDialog();
                    break;
            }
            return false;
        }
    });

    protected BaseActivity() {
        super();
    }

    public boolean isEventBusEnabled(){return false;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        int layoutId = getLayoutId();
        // A negative id skips layout, binding and initViews; 0 still builds the shared frame but
        // inflates no content, as setupViews needs an id above 0.
        if(layoutId > -1){
            setContentView(layoutId);
            ButterKnife.bind(this);
            bindUI(null);
            initViews();
        }

        initData(savedInstanceState);

        // Registered only after initData, so no event reaches the activity before its data is set
        // up.
        if(isEventBusEnabled()) EventBus.getDefault().register(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The window gets the shared base layout, not the passed id; setupViews inflates that id
        // into the content container.
        super.setContentView(R.layout.activity_base);
        rootLayout = (LinearLayout) findViewById(R.id.base_lin);
        titleContainer = (FrameLayout) findViewById(R.id.base_title);
        contentContainer = (FrameLayout) findViewById(R.id.base_content);
        refreshEnabled = useRefreshLayout();
//		 可以使用头部下拉刷新
        if (refreshEnabled) {
            // The content container is moved into a SmartRefreshLayout with refresh and load-more
            // both off, and the wrapper is put back at index 1 of the root.
            rootLayout.removeView(contentContainer);
            refreshLayout = new SmartRefreshLayout(BaseActivity.this);
            refreshLayout.setEnableLoadMore(false);
            refreshLayout.setEnableRefresh(false);
            refreshLayout.addView(contentContainer);
            rootLayout.addView(refreshLayout, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        setupViews(layoutResID);
    }

    protected void setupViews(int layoutID) {
        titleBar = createTitleBar();
        // createPresenter runs here, inside setContentView, before bindUI, initViews and initData.
        mvpPresenter = createPresenter();
        emptyView = createEmptyView();
        errorView = createErrorView();

        if (titleBar != null) {
            titleContainer.addView(titleBar.get_view());
        }
        if(layoutID > 0){
            View layout = getLayoutInflater().inflate(layoutID, null);
            contentContainer.addView(layout);
        }

        // Added hidden after the content, so in the FrameLayout they draw over it once shown.
        if(emptyView != null){
            emptyView.hideView();
            contentContainer.addView(emptyView.get_view());
        }

        if(errorView != null){
            errorView.hideView();
            contentContainer.addView(errorView.get_view());
        }


    }


    public void initViews(){

    };


    public abstract TitleBar createTitleBar();
    public abstract LoadingView2 createEmptyView();
    public abstract EmptyView createErrorView();

    protected abstract SideMenuView createPresenter();

    public abstract boolean useRefreshLayout();

    /**
     * 获取菜单资源id
     */
    public int getMenuResId(){
        return 0;
    }

    @Override
    public void bindUI(View rootView) {
        unbinder = ButterKnifeHelper.bind(this);
    }


    /**
     * 加载默认presenter
     * @return P
     */
    protected P obtainPresenter(){
        // Created once from getPresenter and attached to this activity; later calls return that
        // instance until onDestroy clears it.
        if(presenter == null){
            presenter = (P) getPresenter();
            if(presenter != null){
                presenter.attachView(this);
            }
        }
        return presenter;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a positive resource id is inflated; the default 0 adds no items.
        if(getMenuResId() > 0){
            getMenuInflater().inflate(getMenuResId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(activity);
        AnalyticsLogger.onPageResume(activity);
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(activity);
        AnalyticsLogger.onPagePause(activity);
    }


    @Override
    protected void onStop() {
        super.onStop();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isResumed = false;
        if(isEventBusEnabled()) EventBus.getDefault().unregister(this);
        // If no presenter was obtained earlier, this call creates and attaches one just to detach
        // it.
        if(obtainPresenter() != null)
            obtainPresenter().detachView();
        presenter = null;
        activity = null;
        if(loadingDialog != null)
            loadingDialog.dismiss();
        loadingDialog = null;
        handler.removeMessages(17476);
        handler.removeCallbacksAndMessages(null);
    }

    public void dismissLoadingDialog() {
        // Returns quietly when no dialog is showing; an exception from cancel is swallowed.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            return;
        }
        try {
            loadingDialog.cancel();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try{
            // dispatch reports whether the page dispatcher took the event. If so, a synthetic
            // ACTION_CANCEL at the same point is sent to the dispatcher and to the view tree, so
            // views tracking the gesture can end it. The original event is then reported consumed
            // without reaching super.
            boolean isNeedToDuplicate = PageEventDispatcher.getInstance().dispatch(this, ev);
            if(isNeedToDuplicate){
                //构造cancel消息
                long downTime = SystemClock.uptimeMillis();
                MotionEvent event = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0);
                event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                PageEventDispatcher.getInstance().dispatch(this, event);
                super.dispatchTouchEvent(event);
            }
            return isNeedToDuplicate||super.dispatchTouchEvent(ev);
        }catch(Exception e){
            e.printStackTrace();
            // Any exception falls back to normal dispatch of the original event.
            return super.dispatchTouchEvent(ev);
        }
    }
}

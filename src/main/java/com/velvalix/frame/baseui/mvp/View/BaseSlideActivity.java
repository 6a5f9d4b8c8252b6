/*
 * Builds an MVP activity around a drawer layout. setContentView always installs
 * R.layout.activity_slide_base and puts the requested layout into its content container, along
 * with the subclass's title bar and hidden loading and empty views. SlideDrawerListener shifts the
 * main content sideways as a drawer opens and fades the drawer in. getPresenter6 creates the
 * presenter lazily and onDestroy detaches it. EventBus registration is optional, and StatsAgent is
 * told of each resume and pause.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.nineoldandroids.view.ViewHelper;
import com.velvalix.frame.baseui.R;
import com.velvalix.frame.baseui.kit.ButterKnifeHelper;
import com.velvalix.frame.baseui.mvp.MvpView;
import com.velvalix.frame.baseui.mvp.Presenter;
import com.stats.agent.StatsAgent;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseSlideActivity<P extends Presenter> extends BaseScaleActivity implements MvpView<P> {

    /**
     * Set to this in onCreate and cleared in onDestroy; the StatsAgent calls pass it along.
     */
    protected Activity activity;

    private Unbinder unbinder;

    private FrameLayout titleContainer;

    private FrameLayout contentContainer;

    protected TitleBar titleView;

    protected LoadingView2 loadingView;

    protected SideMenuView sideMenuView;

    protected EmptyView emptyView;

    private ProgressDialog progressDialog;

    private String tag = "BaseActivity";

    /**
     * True from onResume until onStop or onDestroy.
     */
    private boolean isResumed = false;

    private P presenter;

    protected RelativeLayout leftMenuLayout;
    protected DrawerLayout drawerLayout;


    /**
     * A message whose what is 17476 dismisses the progress dialog. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 17476:
                    dismissProgress();
                    break;
            }
            return false;
        }
    });

    protected BaseSlideActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        int layoutResId = getLayoutId();
        // A layout id of -1 or less skips the content view, the bindings and the no-argument
        // initData, but initData(Bundle) and EventBus registration still run.
        if (layoutResId > -1) {
            setContentView(layoutResId);
            ButterKnife.bind(this);
            bindUI(null);
            initData();
        }
        initData(savedInstanceState);

        if (isEventBusEnabled()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base layout goes in first so its containers and drawer exist before setupContentView
        // fills them. Each call rebuilds the whole frame and adds another drawer listener.
        super.setContentView(R.layout.activity_slide_base);
        titleContainer = (FrameLayout) this.findViewById(R.id.base_title);
        contentContainer = (FrameLayout) this.findViewById(R.id.base_content);
        leftMenuLayout = (RelativeLayout) this.findViewById(R.id.id_left_menu);
        drawerLayout = (DrawerLayout) this.findViewById(R.id.activity_side_menu);
        // The listener reads the drawerLayout field, which is assigned just above, before any
        // slide event can arrive.
        drawerLayout.addDrawerListener(new SlideDrawerListener());

        setupContentView(layoutResID);
    }

    protected void setupContentView(int layoutResId) {
        titleView = createTitleView();
        sideMenuView = createSideMenu();
        loadingView = createLoadingView();
        emptyView = createEmptyView();

        if (titleView != null)
            titleContainer.addView(titleView.get_view());

        // The check here is greater than 0, so an id of 0, which passes onCreate's check, still
        // adds no content.
        if (layoutResId > 0) {
            // Inflated without a parent; it is bound through the activity-wide binding in
            // onCreate, not here.
            final View rootView = getLayoutInflater().inflate(layoutResId, null);
            contentContainer.addView(rootView);
        }

        if (loadingView != null) {
            loadingView.hideView();
            contentContainer.addView(loadingView.get_view());
        }

        if (emptyView != null) {
            emptyView.hideView();
            contentContainer.addView(emptyView.get_view());
        }
    }

    @Override
    public void bindUI(View view) {
        // The view argument is ignored, and binding is done against the whole activity.
        unbinder = ButterKnifeHelper.bind(this);
    }

    public boolean isEventBusEnabled() {
        return false;
    }

    protected P getPresenter6() {
        if (presenter == null) {
            this.presenter = (P) getPresenter();
            if (presenter != null) presenter.attachView(this);
        }
        return presenter;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An id of 0 or less leaves the menu as the superclass builds it.
        if (getMenuResId() > 0) {
            this.getMenuInflater().inflate(getMenuResId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * u can override to u menu
     *
     */
    public int getMenuResId() {
        return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsAgent.onResume(activity);
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPause(activity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isResumed = false;
    }

    /**
     * super is not called, so the framework does not write view or fragment state into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isResumed = false;
        if (isEventBusEnabled()) {
            EventBus.getDefault().unregister(this);
        }

        // getPresenter6 creates a presenter if none exists, then it is detached and both
        // references are cleared.
        if (getPresenter6() != null)
            getPresenter6().detachView();

        presenter = null;
        activity = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does nothing when there is no dialog or it is not showing, and any exception from cancel is
     * swallowed.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.cancel();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 创建标题视图
     *
     */
    public abstract TitleBar createTitleView();

    /**
     * 创建侧边栏布局
     *
     */
    protected abstract SideMenuView createSideMenu();

    /**
     * 创建加载视图
     *
     */
    public abstract LoadingView2 createLoadingView();

    /**
     * create empty view
     *
     */
    public abstract EmptyView createEmptyView();

    public void initData() {
    }


    class SlideDrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Child 0 of the drawer layout is taken as the main content. A drawer tagged "LEFT"
            // pushes it right by the drawer's visible width, and any other drawer pushes it left.
            // For example, a 300 px drawer at slideOffset 0.5 moves the content 150 px and sets
            // the drawer's alpha to 0.75.
            final View mContent = drawerLayout.getChildAt(0);

            if (drawerView.getTag().equals("LEFT")) {
                float offset = drawerView.getMeasuredWidth() * slideOffset;
                drawerView.setAlpha(0.5f + 0.5f * slideOffset);
                ViewHelper.setTranslationX(mContent, offset);
                mContent.invalidate();
            } else {
                float offset = drawerView.getMeasuredWidth() * slideOffset;
                drawerView.setAlpha(0.5f + 0.5f * slideOffset);
                ViewHelper.setTranslationX(mContent, -offset);
                mContent.invalidate();
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // the opened drawer consumes clicks
            drawerView.setClickable(true);
        }

        /**
         * Whichever drawer closes, it is the end drawer that gets locked, and nothing in this
         * class unlocks it.
         */
        @Override
        public void onDrawerClosed(View drawerView) {
            // lock mode 1: locked closed, at the end edge
            drawerLayout.setDrawerLockMode(1, Gravity.END);
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    }
}

/*
 * Supplies an activity base that wraps each screen's layout in a common frame. The frame has a
 * title container, a content container that can be wrapped in a pull-to-refresh layout, and
 * overlay views for loading, empty and bottom states. onCreate runs onPreCreate, then the
 * framework's creation, then initLayout, then afterCreate. Within initLayout, the setContentView
 * override builds the frame and inflates the subclass layout into it. Data arrives through the
 * ListCallback methods, which hide the overlays and call onDataReady or onItemUpdated on the
 * calling thread. The presenter is created lazily and receives onComplete on destroy, and one
 * reusable LoadingDialog covers blocking progress.
 */
package com.dorlavio.szjc.sdk.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts.CompletionCallback;
import com.dorlavio.szjc.sdk.base.contract.ViewContracts.ListCallback;
import com.dorlavio.szjc.sdk.base.view.CustomDialogView;
import com.dorlavio.szjc.sdk.base.view.IconProgressView;
import com.dorlavio.szjc.sdk.base.view.LoadingDialog;
import com.dorlavio.szjc.sdk.base.view.PlaceholderView;
import com.dorlavio.szjc.sdk.base.view.TitleView2;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

public abstract class BasePepActivity<TI, P extends CompletionCallback> extends AppCompatActivity implements ListCallback<TI> {

    protected LinearLayout rootLayout;
    protected FrameLayout titleContainer;
    protected FrameLayout contentContainer;
    protected CustomDialogView titleBar;
    protected IconProgressView loadingView;
    protected PlaceholderView bottomView;
    protected TitleView2 emptyView;

    protected SmartRefreshLayout refreshLayout;

    protected LoadingDialog loadingDialog;
    protected LoadingDialog secondaryDialog;

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void bindViews();

    protected PlaceholderView createBottomView() {
        return null;
    }

    protected void onItemUpdated(int index) {
    }

    public abstract CustomDialogView createTitleBar();

    public abstract TitleView2 createEmptyView();

    public abstract IconProgressView createLoadingView();

    protected abstract void onPreCreate(Bundle savedInstanceState);

    protected void afterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onPreCreate runs before super.onCreate, so work that must come before the activity's own
        // creation, such as choosing a theme, belongs there.
        onPreCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        initLayout(savedInstanceState);
        afterCreate(savedInstanceState);
    }

    protected void initLayout(Bundle savedInstanceState) {
        // getLayoutId picks the path. With -1, setContentView and bindViews are skipped and only
        // initViews runs. With 0, the base frame is built but no inner layout is added. A positive
        // id builds the frame and inflates that layout into the content container.
        int layoutId = getLayoutId();
        if (layoutId > -1) {
            setContentView(layoutId);
            // bindViews runs after setContentView, so the frame, the overlays and the inner layout
            // already exist when it looks views up.
            bindViews();
        }
        initViews(savedInstanceState);
    }

    public abstract P createPresenter();

    protected P presenter;

    protected P getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
        }
        return presenter;
    }

    /*
     * ============================================================================================
     * Data callback
     * ============================================================================================
     */
    @Override
    public void onData(TI data) {
        this.data = data;
        // data is stored even when it is null, but the overlays are hidden and onDataReady is
        // called only for non-null data.
        if (this.data != null) {
            if (loadingView != null) {
                loadingView.hide();
            }
            if (emptyView != null) {
                emptyView.hide();
            }
            onDataReady();
        }
    }

    protected abstract void onDataReady();

    protected boolean isRefreshEnabled() {
        return false;
    }

    protected TI data;

    public abstract int getLayoutId();

    @Override
    public void onDataAt(TI data, int index) {
        // Only the index is passed on; the item itself is not stored in data.
        if (data != null) {
            onItemUpdated(index);
        }
    }

    @Override
    public void showLoading() {
        if (loadingView != null) {
            loadingView.show();
        }
        // showEmpty here only dismisses the loading dialog, so showing the inline loading view
        // also closes any blocking dialog.
        showEmpty();
    }

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Whatever id is passed, the window content is the base frame. The requested layout goes
        // into the frame's content container through setupViews.
        super.setContentView(R.layout.base_view_pep);
        rootLayout = (LinearLayout) findViewById(R.id.base_lin);
        titleContainer = (FrameLayout) findViewById(R.id.base_title);
        contentContainer = (FrameLayout) findViewById(R.id.base_content);

        // This is read during onCreate. The field initializer ran earlier, at construction, so it
        // does not reset the value.
        refreshEnabled = isRefreshEnabled();
        if (refreshEnabled) {
            // The content container is moved inside the refresh layout, and the wrapper is
            // inserted at child index 1 with -1, -1 (MATCH_PARENT) sizes. Refresh and load-more
            // both start disabled, so a subclass must enable them before any gesture has an
            // effect.
            rootLayout.removeView(contentContainer);
            refreshLayout = new SmartRefreshLayout(this);
            refreshLayout.setEnableLoadMore(false);
            refreshLayout.setEnableRefresh(false);
            refreshLayout.addView(contentContainer);
            refreshLayout.setPrimaryColorsId(android.R.color.white, android.R.color.darker_gray);
            refreshLayout.setRefreshHeader(new ClassicsHeader(getApplicationContext()).setSpinnerStyle(SpinnerStyle.Translate));
            refreshLayout.setRefreshFooter(new ClassicsFooter(getApplicationContext()).setSpinnerStyle(SpinnerStyle.Translate));
            rootLayout.addView(refreshLayout, 1, new FrameLayout.LayoutParams(-1, -1));
        }
        setupViews(layoutResID);
    }

    private boolean refreshEnabled = false;

    protected void setupViews(int layoutId) {
        titleBar = createTitleBar();
        loadingView = createLoadingView();
        bottomView = createBottomView();
        emptyView = createEmptyView();
        if (titleBar != null) {
            titleContainer.addView(titleBar.getRootView());
        }

        // The content is added first and the bottom, loading and empty overlays after it, so in
        // the FrameLayout each later view draws above the content. All overlays start hidden.
        if (layoutId > 0) {
            // The layout is inflated with a null parent, so the layout params on its root element
            // are not applied and the view takes the container's defaults.
            View view = getLayoutInflater().inflate(layoutId, null);
            contentContainer.addView(view);
        }
        if (bottomView != null) {
            bottomView.hide();
            contentContainer.addView(bottomView.getRootView());
        }
        if (loadingView != null) {
            loadingView.hide();
            contentContainer.addView(loadingView.getRootView());
        }
        if (emptyView != null) {
            emptyView.hide();
            contentContainer.addView(emptyView.getRootView());
        }
    }

    public void showLoading(String message, boolean cancelable) {
        // One dialog is reused. The first call creates it and later calls only replace the
        // message. show is skipped when the dialog is already on screen, so repeated calls do not
        // stack dialogs.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, message);
        } else {
            loadingDialog.setMessage(message);
        }
        loadingDialog.setCancelable(cancelable);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

    }

    @Override
    public void showEmpty() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Completes the presenter only if it was created; it never creates one here.
        if (presenter != null) {
            presenter.onComplete();
        }
        super.onDestroy();
    }

    public void hideSystemUi() {
        // On API 12 to 18, View.GONE is set as the visibility value on the decor view. On API 19
        // and up, the navigation and status bars are hidden in sticky immersive mode, so the bars
        // reappear only briefly after a swipe. On API 11 and below nothing happens.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }


}

/*
 * Adds MVP wiring to LazyFragment and runs it only when the lazy init fires. onLazyInit sets and
 * binds the content layout, registers with EventBus if enabled, and calls both initData hooks.
 * onLazyDestroy unregisters and detaches the presenter, which getPresenter5 creates and attaches
 * on first use.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.os.Bundle;
import android.view.View;

import butterknife.Unbinder;

import com.velvalix.frame.baseui.kit.ButterKnifeHelper;
import com.velvalix.frame.baseui.mvp.MvpView;
import com.velvalix.frame.baseui.mvp.Presenter;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseLazyFragment<P extends Presenter> extends LazyFragment implements MvpView<P> {

    private Unbinder unbinder;

    private P presenter;


    @Override
    protected void onLazyInit(Bundle bundle) {
        super.onLazyInit(bundle);

        // A layout id of 0 or less sets no content, leaving whatever LazyFragment already placed.
        if (getLayoutId() > 0) {
            setContentLayout(getLayoutId());
            bindUI(getContentView());
        }

        if (isEventBusEnabled()) {
            EventBus.getDefault().register(this);
        }

        initData();
        initData(bundle);

    }

    @Override
    public void bindUI(View rootView) {
        unbinder = ButterKnifeHelper.bind(this, rootView);
    }

    protected P getPresenter5() {
        if (presenter == null) {
            this.presenter = (P) getPresenter();
            if (presenter != null) presenter.attachView(this);
        }
        return presenter;
    }

    @Override
    protected void onLazyDestroy() {
        super.onLazyDestroy();
        if (isEventBusEnabled()) {
            EventBus.getDefault().unregister(this);
        }

        // getPresenter5 builds a presenter if none exists; clearing it afterwards lets the next
        // lazy init start with a new one.
        if (getPresenter5() != null)
            getPresenter5().detachView();

        presenter = null;
    }

    public boolean isEventBusEnabled() {
        return false;
    }

    public void initData() {
    }
}

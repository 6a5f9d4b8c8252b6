package com.dorlavio.szjc.simple.mvp.presenter;

import com.velvalix.frame.baseui.mvp.BasePresenter;
import com.velvalix.frame.baseui.mvp.MvpView;

/**
 * 页面（Activity）的 Presenter
 */
public class ActivityPresenter extends BasePresenter<MvpView> {
}

/*
 * Holds the view set by attachView until detachView clears it; getView throws instead of returning
 * null when no view is attached.
 */
package com.velvalix.frame.baseui.mvp;

public class BasePresenter<V extends MvpView> implements Presenter<V>{
    private V v;
    @Override
    public void attachView(V attachedView) {
        v = attachedView;
    }

    @Override
    public void detachView() {
        v = null;
    }

    protected V getView() throws Exception {

        if(v == null) {
            throw new Exception("v can not be null");
        }

        return v;
    }

}

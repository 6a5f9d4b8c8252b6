/*
 * Abstract base for a view wrapper: the constructor stores the context, builds an inflater from it
 * and asks the subclass to build the root view, which show and hide then switch between VISIBLE
 * and GONE.
 */
package com.dorlavio.szjc.sdk.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseView {
    protected View rootView;
    protected Context context;
    protected LayoutInflater inflater;


    public BaseView(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // createView runs inside this constructor, before any subclass field initializers have
        // run.
        this.rootView = createView(this.inflater);
    }

    public abstract View createView(LayoutInflater inflater);


    public void show() {
        if (null != rootView)
            this.rootView.setVisibility(View.VISIBLE);
    }


    public void hide() {
        if (null != rootView)
            this.rootView.setVisibility(View.GONE);
    }

    public View getRootView() {
        return rootView;
    }


}

/*
 * Abstract dialog-style view built on BasePresenter: the constructor stores the context, creates
 * an inflater and has the subclass build the root view. The title, button and content getters
 * return whatever subclasses assign to those fields, and null otherwise. The same fields are also
 * exposed under title-bar names.
 */
package com.dorlavio.szjc.sdk.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.base.BasePresenter;

public abstract class CustomDialogView extends BasePresenter {

    protected TextView titleView;
    protected Button confirmButton;
    protected Button cancelButton;
    protected View contentView;
    protected View rootView;
    protected Context context;
    protected LayoutInflater inflater;

    public View getRootView() {
        return rootView;
    }

    public CustomDialogView(Context context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // createView is called here, so it sees context and inflater already set but not the
        // subclass's own field initializers.
        this.rootView = createView(this.inflater);
    }


    public abstract View createView(LayoutInflater inflater);


    @Override
    public void init() {

    }

    public Button getConfirmButton() {
        return confirmButton;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public View getContentView() {
        return contentView;
    }

    /** As a title bar: the bar itself. */
    public View getTitleLayout() {
        return rootView;
    }

    /** As a title bar: the button at the left (the confirm button). */
    public View getLeftView() {
        return confirmButton;
    }

    /** As a title bar: the button at the right (the cancel button). */
    public Button getRightButton() {
        return cancelButton;
    }


    public void hide() {
        if (null != rootView)
            this.rootView.setVisibility(View.GONE);
    }
}

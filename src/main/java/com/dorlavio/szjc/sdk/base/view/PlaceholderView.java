package com.dorlavio.szjc.sdk.base.view;

public abstract class PlaceholderView extends BaseView {

    /**
     * Builds the base with a null context, which the base constructor uses to get an inflater.
     */
    protected PlaceholderView() {
        super(null);
    }


}

package com.dorlavio.szjc.sdk.base.view;

import android.content.Context;

public abstract class PlaceholderView extends BaseView {

    /**
     * Builds the base with the given context, which the base constructor uses to get an inflater.
     */
    protected PlaceholderView(Context context) {
        super(context);
    }


}

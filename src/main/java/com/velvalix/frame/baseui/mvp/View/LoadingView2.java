/*
 * Marker subclass adding nothing; subclasses still implement initView and the setters.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.content.Context;

/**
 * The view a screen shows while its content loads.
 */
public abstract class LoadingView2 extends EmptyView {

    public LoadingView2(Context context) {
        super(context);
    }
}

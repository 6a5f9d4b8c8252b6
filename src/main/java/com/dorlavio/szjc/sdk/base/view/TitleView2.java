/*
 * Abstract BaseView wrapper that subclasses extend with a way to set a subtitle.
 */
package com.dorlavio.szjc.sdk.base.view;

import android.content.Context;

public abstract class TitleView2 extends BaseView {

    public TitleView2(Context context) {
        super(context);
    }

    public abstract void setSubtitle(CharSequence subtitle);
}

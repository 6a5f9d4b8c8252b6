/*
 * Abstract view wrapper for an icon with progress, title, alpha, visibility, click and style
 * setters that subclasses implement; the root view comes from BaseView's constructor, and the icon
 * view is supplied through setIcon rather than built here.
 */
package com.dorlavio.szjc.sdk.base.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public abstract class IconProgressView extends BaseView {

    protected ImageView iconView;

    public void setIcon(ImageView icon) {
        this.iconView = icon;
    }

    public abstract void setAlpha(float alpha);

    public abstract void setProgress(int percent);

    public abstract void setOnClickListener(View.OnClickListener listener);

    public abstract void setTitle(CharSequence title);

    public abstract void setVisible(boolean visible);


    public abstract void setStyle(int style);

    public IconProgressView(Context context) {
        super(context);
    }
}

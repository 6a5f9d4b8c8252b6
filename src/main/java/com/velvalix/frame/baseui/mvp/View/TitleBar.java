/*
 * Holder of a title bar view and three text views that the subclass assigns during initView.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A screen's title bar. The subclass inflates the bar in initView and hands its back button, right
 * button and title text to the fields.
 */
public abstract class TitleBar {

    public View _view;
    public TextView left_button;
    public TextView right_button;
    public TextView title_text;

    public TitleBar(Context context) {
        // initView runs inside this constructor, before the subclass's own field initialisers and
        // constructor body, so it must assign the public fields itself and rely only on the
        // inflater.
        _view = initView(LayoutInflater.from(context));
    }

    public abstract View initView(LayoutInflater inflater);

    public View get_view() {
        return _view;
    }

    public TextView getLeft_button() {
        // These getters return null for any field initView did not assign.
        return left_button;
    }

    public TextView getRight_button() {
        return right_button;
    }

    public TextView getTitle_text() {
        return title_text;
    }

    public void setBackColor(int color) {
        _view.setBackgroundColor(color);
    }
}

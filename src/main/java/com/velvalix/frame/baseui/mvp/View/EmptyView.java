/*
 * Wrapper around one inflated view whose visibility it toggles; subclasses supply the view and how
 * its text and image are set.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A view laid over a screen's content while it has nothing to show (empty, error or loading). The
 * subclass inflates it in initView.
 */
public abstract class EmptyView {

    private View _view;

    public EmptyView(Context context) {
        // initView runs inside this constructor, before any subclass field initialisers, so it can
        // rely only on its inflater argument.
        _view = initView(LayoutInflater.from(context));
    }

    public abstract View initView(LayoutInflater inflater);

    public View get_view() {
        return _view;
    }

    public void showView() {
        _view.setVisibility(View.VISIBLE);
    }

    public void hideView() {
        // GONE rather than INVISIBLE also frees the space the view took in layout.
        _view.setVisibility(View.GONE);
    }

    public abstract void setLoadText(CharSequence loadText);

    public abstract void setLoadText(int resId);

    public abstract void setLoadImage(int drawable);
}

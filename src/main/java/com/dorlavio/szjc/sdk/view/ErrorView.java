/*
 * Error panel with an icon, a message and a retry image, built on IconProgressView by repurposing
 * the base setters. setVisible toggles only the retry image, and setProgress sets the retry
 * image's background resource. setStyle sets the message colour and setAlpha sets the message text
 * size.
 */
package com.dorlavio.szjc.sdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.view.IconProgressView;

/**
 * 错误信息提示视图
 */
public class ErrorView extends IconProgressView {
    /**
     * These lookups are field initialisers, which run after super(context), so the root view
     * already exists. The constructor then passes the icon to setIcon.
     */
    public ImageView errorImage = (ImageView) getRootView().findViewById(R.id.view_error_imageView);
    public TextView errorText = (TextView) getRootView().findViewById(R.id.view_error_txt);
    public ImageView retryButton = (ImageView) getRootView().findViewById(R.id.view_error_btn_retry);

    public ErrorView(Context context) {
        super(context);
        setIcon(errorImage);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            retryButton.setVisibility(View.VISIBLE);
        } else {
            // Uses GONE rather than INVISIBLE, so the retry image gives up its space in the
            // layout.
            retryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        errorText.setText(title);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    @Override
    public void setProgress(int progress) {
        retryButton.setBackgroundResource(progress);
    }

    @Override
    public void setStyle(int style) {
        errorText.setTextColor(style);
    }

    @Override
    public void setAlpha(float txtSize) {
        errorText.setTextSize(txtSize);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.view_error_pep, null);
    }
}

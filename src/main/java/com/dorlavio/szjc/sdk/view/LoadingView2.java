/*
 * Loading indicator with a progress bar and a line of tips, inflated through the createView hook
 * of the base TitleView2.
 */
package com.dorlavio.szjc.sdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.view.TitleView2;

/**
 * 加载中视图
 */
public class LoadingView2 extends TitleView2 {

    private View loadingView;
    private TextView tipsText;
    private ProgressBar progressBar;

    public LoadingView2(Context context) {
        super(context);
    }

    /**
     * Fills the fields here rather than in the constructor, so hide() and setSubtitle() need
     * createView to have run first.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        loadingView = inflater.inflate(R.layout.v_loading_pep, null);
        tipsText = (TextView) loadingView.findViewById(R.id.tv_tips);
        progressBar = (ProgressBar) loadingView.findViewById(R.id.pb_load);
        return loadingView;
    }

    @Override
    public void hide() {
        super.hide();
        // After the base hide(), also hides the loading layout itself.
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void setSubtitle(CharSequence souce){
        tipsText.setText(souce);
    }
}

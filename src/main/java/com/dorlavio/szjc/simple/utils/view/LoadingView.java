/*
 * Supplies the view for the base loading view: a progress bar and a tip text inflated from a
 * layout. initView must run before setLoadText or hideView, because both use the views it caches.
 */
package com.dorlavio.szjc.simple.utils.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlavio.szjc.simple.R;
import com.velvalix.frame.baseui.mvp.View.LoadingView2;

public class LoadingView extends LoadingView2 {

    private ProgressBar progressBar ;
    private TextView tv ;
    private View view ;

    public LoadingView(Context context) {
        super(context);
    }

    @Override
    public View initView(LayoutInflater inflater) {
        // Inflated with no parent, so layout parameters from the root element are not applied
        // here.
        view = inflater.inflate( R.layout.loading_view_layout , null );
        tv = view.findViewById( R.id.tv_tips );
        progressBar = view.findViewById( R.id.pb_load );
        return view;
    }

    @Override
    public void hideView(){
        // Runs the base class's hide first, then also hides the inflated view.
        super.hideView();
        view.setVisibility( View.GONE );
    }

    @Override
    public void setLoadText(CharSequence loadText) {
        tv.setText( loadText );
    }

    @Override
    public void setLoadImage(int drawable) {
    }

    @Override
    public void setLoadText(int id) {
        tv.setText( id );
    }
}

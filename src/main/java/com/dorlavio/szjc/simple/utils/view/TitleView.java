/*
 * Hosts a title bar built from the view_title layout. The constructor hands the back button, title
 * text and right button to TitleBar and starts with the right button invisible. The add view and
 * divider line are exposed to callers, and the line's visibility can be set.
 */
package com.dorlavio.szjc.simple.utils.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.dorlavio.szjc.simple.R;
import com.velvalix.frame.baseui.mvp.View.TitleBar;

@NBSInstrumented
public class TitleView extends TitleBar implements View.OnClickListener {
    /**
     * These lookups run once the TitleBar constructor has finished, so they depend on get_view()
     * returning the inflated layout at that point.
     */
    Button viewTitleBack = (Button) get_view().findViewById(R.id.view_title_back);
    TextView viewTitleTextView = (TextView) get_view().findViewById(R.id.view_title_text_view);
    Button viewTitleRight = (Button) get_view().findViewById(R.id.view_title_right);
    TextView viewTitleAdd = (TextView) get_view().findViewById(R.id.view_title_add);

    ImageView pointMessage = (ImageView) get_view().findViewById(R.id.point_message);
    ImageView scanRes = (ImageView) get_view().findViewById(R.id.scan_res);
    /**
     * findViewById returns null when the layout has no view with this id, which is why hideLine
     * checks it.
     */
    private View line=get_view().findViewById(R.id.line);

    /**
     * 返回标题栏中的添加按钮TextView
     */
    public TextView getAddButton(){
        return viewTitleAdd;
    }

    public TitleView(Context mContext) {
        super(mContext);
        title_text = viewTitleTextView;
        left_button = viewTitleBack;
        right_button = viewTitleRight;
        // INVISIBLE keeps the right button's space in the layout, unlike GONE.
        right_button.setVisibility(View.INVISIBLE);
    }

    @Override
    public View initView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.view_title, null);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        NBSActionInstrumentation.onClickEventExit();
    }
    /**
     * Takes any View visibility constant, so it can show the line as well as hide it; with no line
     * it does nothing.
     */
    public void hideLine(int visibility){
        if (line!=null){
            line.setVisibility(visibility);
        }
    }
    public View getLine() {
        return line;
    }
}

/*
 * Hosts a title bar built from the view_bar_title layout. The constructor hands the layout's back
 * button, title text and right button to the TitleBar base class and hides the right button.
 * Getters expose the add view and the divider line to callers.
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
public class TitleBarView extends TitleBar implements View.OnClickListener {
    /**
     * These initializers run after the TitleBar constructor returns and before the constructor
     * body here, so get_view() must already return the inflated layout by then.
     */
    Button viewTitleBack = (Button) get_view().findViewById(R.id.view_title_back);
    TextView viewTitleTextView = (TextView) get_view().findViewById(R.id.view_title_text_view);
    Button viewTitleRight = (Button) get_view().findViewById(R.id.view_title_right);
    TextView viewTitleAdd = (TextView) get_view().findViewById(R.id.view_title_add);
    ImageView pointMessage = (ImageView) get_view().findViewById(R.id.point_message);
    ImageView scanRes = (ImageView) get_view().findViewById(R.id.scan_res);
    private View line=get_view().findViewById(R.id.line);

    /**
     * 返回标题栏中的添加按钮TextView
     */
    public TextView getAddButton(){
        return viewTitleAdd;
    }

    public TitleBarView(Context mContext) {
        super(mContext);
        // Assigning the inherited fields lets TitleBar's own logic act on this layout's views.
        title_text = viewTitleTextView;
        left_button = viewTitleBack;
        right_button = viewTitleRight;
        // INVISIBLE, not GONE, keeps the button's space, so the title's position does not shift.
        right_button.setVisibility(View.INVISIBLE);
    }

    @Override
    public View initView(LayoutInflater inflater) {
        // With a null root, the layout's root layout_* attributes are not applied until the view
        // is attached elsewhere.
        return inflater.inflate(R.layout.view_bar_title, null);
    }

    @Override
    public void onClick(View view) {
        // Only reports the click to the NBS instrumentation; no other action is taken here.
        NBSActionInstrumentation.onClickEventEnter(view, this);
        NBSActionInstrumentation.onClickEventExit();
    }
    public View getLine() {
        return line;
    }
}

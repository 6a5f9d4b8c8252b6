/*
 * A popup menu of floating action buttons that reports each tap to one FloatMenuListener as an
 * index from 0 to 3 and then closes itself. The constructor inflates the layout, makes the window
 * focusable and touchable outside, and gives it a transparent background. It also sets the
 * annotation and diy icons from the values stored in SessionManager. showAtAnchor works as a
 * toggle: if the popup is hidden, it is sized to the anchor and placed above or below it using
 * calculatePosition; if it is showing, it is dismissed. setMenuListener must be called before any
 * button is tapped, because every click handler calls the listener directly.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.util.SessionManager;

public class FloatMenuPopup extends PopupWindow {
    private Context context;
    private View contentView;
    private FloatMenuListener listener;
    /**
     * Kept as a field so setAnnotIcon can change this button's icon after construction; diyButton
     * is kept for the same reason.
     */
    FloatingActionButton annotButton;
    FloatingActionButton diyButton;

    public FloatMenuPopup(final Activity context) {
        super();
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        contentView = inflater.inflate(R.layout.popup_float, null);
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        // 设置弹出窗体的View
        setContentView(contentView);
        // 设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With focus, outside touch and the non-null background set below, a tap outside the popup
        // dismisses it.
        setFocusable(true);
        // 设置弹出窗体外部可触摸
        setOutsideTouchable(true);
        update();
        // A ColorDrawable with value 0 is fully transparent, so the window has a background
        // without any visible fill.
        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        setAnimationStyle(R.style.AnimationPreview);
        contentView.findViewById(R.id.pep_float_pen_fun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The indices follow the order the buttons are wired: 0 pen, 1 light, 2
                // annotation, 3 diy.
                listener.onItemSelected(0);
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        contentView.findViewById(R.id.pep_float_light_fun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onItemSelected(1);
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // 批注
        annotButton = (FloatingActionButton) contentView.findViewById(R.id.pep_float_show_annot);
        // The initial icon matches the stored annotation flag; false shows open_on and true shows
        // open_off.
        setAnnotIcon(SessionManager.getInstance().isShowAnnot());
        annotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onItemSelected(2);
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // 抽屉
        diyButton = (FloatingActionButton) contentView.findViewById(R.id.pep_float_show_diy);
        setDiyIcon(SessionManager.getInstance().isShowDiv());
        diyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The stored diy flag is read again before the listener runs, so the icon shows
                // the value at the moment of the tap, not any value the listener writes
                // afterwards.
                setDiyIcon(SessionManager.getInstance().isShowDiv());
                listener.onItemSelected(3);
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    public void showAtAnchor(View anchor){

        if(!isShowing()) {
            // The popup takes the anchor's width before it is positioned.
            setWidth(anchor.getWidth());
            int[] point = calculatePosition(anchor, contentView);
            // The x value from calculatePosition is replaced by the anchor's own x, so only the
            // vertical placement comes from that method.
            point[0] = (int) anchor.getX();
            showAtLocation(anchor, Gravity.NO_GRAVITY, point[0], point[1]);
        } else {
            dismiss();
        }
    }

    public void setMenuListener(FloatMenuListener listener) {
        this.listener = listener;
    }

    public interface FloatMenuListener {
        void onItemSelected(int itemIndex);
    }

    /**
     * Gives the popup's top-left corner. x aligns the measured content with the right edge of the
     * screen. y puts the popup directly under the anchor when there is room, and otherwise ends it
     * at the anchor's top. Example: screen height 2000, anchor top 1700, anchor height 200, popup
     * height 300. The space below is 100, which is less than 300, so y = 1700 - 300 = 1400; with
     * enough space, y would be 1900.
     */
    private static int[] calculatePosition(View anchor, View contentView) {
        int[] pos = new int[2];
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        int anchorH = anchor.getHeight();
        int h = TabletChecker.getScreenHeight(anchor.getContext());
        int w = TabletChecker.getScreenWidth(anchor.getContext());
        // Measure specs of 0 are UNSPECIFIED, so the measured size is the content's natural size
        // and does not depend on the current window.
        contentView.measure(0 , 0);
        int height = contentView.getMeasuredHeight();
        int width = contentView.getMeasuredWidth();

        // calculate whether the screen height below the anchor is too small
        boolean bottomEnough = (h - (location[1] + anchorH)) < height;
        if (bottomEnough) {
            pos[0] = w - width;
            pos[1] = location[1] - height ;
        } else {
            pos[0] = w - width;
            pos[1] = location[1] +  anchorH ;
        }
        return pos;
    }

    public void setAnnotIcon(boolean showAnnot) {
        if(!showAnnot) {
            annotButton.setImageDrawable(contentView.getResources().getDrawable(R.drawable.open_on));
        } else {
            annotButton.setImageDrawable(contentView.getResources().getDrawable(R.drawable.open_off));
        }
    }

    /**
     * true selects the hot_spots_click drawable and false selects hot_spots.
     */
    public void setDiyIcon(boolean visible) {
        if (visible) {
            diyButton.setImageDrawable(contentView.getResources().getDrawable(R.drawable.hot_spots_click));
        } else {
            diyButton.setImageDrawable(contentView.getResources().getDrawable(R.drawable.hot_spots));
        }

    }
}

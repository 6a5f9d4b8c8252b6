/*
 * A popup menu of four icons. Each icon reports its index 0 to 3 to the listener and then closes
 * the menu. toggle shows the menu below an anchor view or hides it if it is already open.
 * setListener must be called before any icon can be tapped.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dorlavio.szjc.sdk.R;

public class MoreMenuPopup extends PopupWindow {

    /**
     * 菜单的内容容器
     */
    View contentView;

    private OnMenuItemSelectListener listener;

    /**
     * 简单的构造函数
     *
     * @param activity 父容器
     */
    public MoreMenuPopup(Activity activity) {

        // The inflater comes from the activity's system service. The assert only has an effect
        // when assertions are enabled.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;

        contentView = inflater.inflate(R.layout.popup_window, null);
        int windowHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        int windowWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

        this.setContentView(contentView);
        // The width is a quarter of the screen plus 40 px, for example 40 + 1080/4 = 310 on a 1080
        // px wide screen.
        this.setWidth(40 + windowWidth / 4); // 宽度，
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); // 高度
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        //不加防止被遮挡
        this.update();
        // A transparent background together with focusable and outside-touchable lets a touch
        // outside the menu dismiss it.
        this.setBackgroundDrawable(new ColorDrawable(0));
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimationPreview);

        contentView.findViewById(R.id.bookmark_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before the menu closes, with index 0 for the bookmark
                // icon; the other icons pass 1, 2 and 3.
                listener.onItemSelected(0);
                dismiss();
            }
        });

        contentView.findViewById(R.id.ps_cloud_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(1);
                dismiss();
            }
        });

        contentView.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(2);
                dismiss();
            }
        });

        contentView.findViewById(R.id.tblist_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(3);
                dismiss();
            }
        });
    }

    /**
     * 显示或隐藏菜单窗口
     *
     * @param anchor 锚，指当前窗口附着的View
     */
    public void toggle(View anchor) {
        if (!isShowing()) {
            // 如果菜单没有被显示则显示菜单
            this.showAsDropDown(anchor, anchor.getLayoutParams().width / 2, 5); // 偏移量为半个图标的宽度
        } else {
            // 否则隐藏菜单
            this.dismiss();
        }
    }

    public void setListener(OnMenuItemSelectListener listener) {
        this.listener = listener;
    }

    public interface OnMenuItemSelectListener {
        /**
         * 菜单项被选中后调用此方法
         *
         * @param position 菜单的项目的下标，0：书签，1：云笔记，2：搜索，3：列表
         */
        void onItemSelected(int position);
    }
}

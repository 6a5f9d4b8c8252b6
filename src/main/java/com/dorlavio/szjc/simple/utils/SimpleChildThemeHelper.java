/*
 * Styles the child-theme title bar. It hides the back button, centres a white 14sp title on an
 * 88×38dp image background, draws the bottom line and sets the bar's background colour. The two
 * setChildThemeTitleBar overloads do the same work for TitleView and TitleBarView. Text styling
 * ends with setTextView, which gives logged-in students an asset font. Every dp size passes
 * through dip2px before it is applied.
 */
package com.dorlavio.szjc.simple.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.utils.view.TitleBarView;
import com.dorlavio.szjc.simple.utils.view.TitleView;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.util.StringUtil;

/**
 * 使用Sdk后子主题使用工具类
 */

public class SimpleChildThemeHelper {

    public final static String TAG = "SimpleChildThemeHelper";

    public static final String IV_OVER_STATUSBAR = "OVER_STATUSBAR";

    //判断是否是学生端
    public static boolean isStudentUser(){
        // Short-circuits, so role and stage are read only for a logged-in user; all three
        // conditions must hold.
        return SessionManager.getInstance().isLoggedIn() &&
                SessionManager.getInstance().getUserRole2() == 1 &&
                SessionManager.getInstance().getUserStage().equals("2");
    }

    /**
     * 设置子主题标题栏样式，隐藏返回按钮
     */
    public static void setChildThemeTitleBar(Context ctx, TitleView mTitleBar, String title) {
        // A missing context or title bar is logged and the call does nothing.
        if(ctx == null) {
            Logger.error(TAG, "setChildThemeTitleBar() but context is null.");
            return;
        }

        if(mTitleBar == null) {

            Logger.error(TAG, "setChildThemeTitleBar() but mTitleBar is null.");
            return;
        }

        /*
         * 隐藏返回按钮"<"
         */
        mTitleBar.getLeft_button().setVisibility(View.GONE);

        TextView tv = mTitleBar.getTitle_text();
        // An empty or null title leaves the existing text in place.
        if (!StringUtil.isEmpty(title)) {
            tv.setText(title);
        }

        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(ContextCompat.getColor(ctx, R.color.pep_sdk_white));
        tv.setBackground(ContextCompat.getDrawable(ctx, R.drawable.icon_child_title_bg));
        // TextView sizes are in pixels, so the dp values are scaled by screen density first.
        tv.setWidth((int)dip2px(ctx, 88));
        tv.setHeight((int)dip2px(ctx, 38));

        SimpleChildThemeHelper.setTextView(ctx,tv);

        /*
         * 根据皮肤色调整标题栏的背景
         */
        if(mTitleBar.getLine() != null) {
            mTitleBar.getLine().setVisibility(View.VISIBLE);
            mTitleBar.getLine().setBackgroundColor(ContextCompat.getColor(ctx, R.color.app_deadline_color2));
            // themeColor goes through Color.parseColor, which accepts forms such as "#RRGGBB" and
            // throws on a string it cannot parse.
            if(SzjcSdk.themeColor != null){
                mTitleBar.get_view().setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));
            }
        }

        /*
         * 设置统一的 TitleBar 背景来源为 R.color.titlebar_bg_color
         */
        mTitleBar.get_view().setBackgroundColor(ContextCompat.getColor(ctx, R.color.titlebar_bg_color));
    }


    /**
     * Same steps as the TitleView overload above, applied to a TitleBarView.
     */
    public static void setChildThemeTitleBar(Context ctx, TitleBarView mTitleBar, String title) {
        if(ctx == null) {
            Logger.error(TAG, "setChildThemeTitleBar() but context is null.");
            return;
        }

        if(mTitleBar == null) {

            Logger.error(TAG, "setChildThemeTitleBar() but mTitleBar is null.");
            return;
        }

        /*
         * 隐藏返回按钮"<"
         */
        mTitleBar.getLeft_button().setVisibility(View.GONE);

        TextView tv = mTitleBar.getTitle_text();
        if (!StringUtil.isEmpty(title)) {
            tv.setText(title);
        }

        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(ContextCompat.getColor(ctx, R.color.pep_sdk_white));
        tv.setBackground(ContextCompat.getDrawable(ctx, R.drawable.icon_child_title_bg));
        tv.setWidth((int)dip2px(ctx, 88));
        tv.setHeight((int)dip2px(ctx, 38));

        SimpleChildThemeHelper.setTextView(ctx,tv);

        /*
         * 根据皮肤色调整标题栏的背景
         */
        if(mTitleBar.getLine() != null) {
            mTitleBar.getLine().setVisibility(View.VISIBLE);
            mTitleBar.getLine().setBackgroundColor(ContextCompat.getColor(ctx, R.color.app_deadline_color2));
            if(SzjcSdk.themeColor != null){
                mTitleBar.get_view().setBackgroundColor(Color.parseColor(SzjcSdk.themeColor));
            }
        }

        /*
         * 设置统一的 TitleBar 背景来源为 R.color.titlebar_bg_color
         */
        mTitleBar.get_view().setBackgroundColor(ContextCompat.getColor(ctx, R.color.titlebar_bg_color));
    }

    public static void setChildThemeTitleBarBackIcon(Context context, TitleView mTitleBar, View.OnClickListener onClickListener)
    {
        mTitleBar.getLeft_button().setVisibility(View.VISIBLE);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_child_btn_arrow_back);
        mTitleBar.getLeft_button().setBackground(drawable);
        // The back button's parent must be a RelativeLayout or the cast fails; the 40×33dp size is
        // written into its existing layout params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleBar.getLeft_button().getLayoutParams();
        params.width = (int)dip2px(context,40);
        params.height = (int)dip2px(context,33);

        // A null listener clears any earlier click handler instead of keeping it.
        if(onClickListener != null) {
            mTitleBar.getLeft_button().setOnClickListener(onClickListener);
        } else {
            mTitleBar.getLeft_button().setOnClickListener(null);
        }
    }

    public static float dip2px(Context context, int dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 88dp at density 2.75 is 88*2.75+0.5 = 242.5, truncated to
        // 242.
        return(int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px: 242px at density 2.75 gives 88.0+0.5, truncated to 88.
        return(int) (pxValue / scale + 0.5f);
    }

    public static void setTextView(Context context ,TextView textView){
        if(isStudentUser()){
            // The font is loaded from assets on every call; users who are not students keep the
            // TextView's current typeface.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(),"FZBiaoZJWNew.TTF");
            textView.setTypeface(typeface);
        }
    }
}

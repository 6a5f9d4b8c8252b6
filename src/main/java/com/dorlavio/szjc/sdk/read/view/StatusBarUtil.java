/*
 * Static helpers for an activity window's status bar: its height, visibility and icon tone, plus a
 * colored placeholder view placed under a transparent status bar. Views are found by tag.
 * "TAG_STATUS_BAR" marks the placeholder that setStatusBarColor adds, and "TAG_OFFSET" marks a
 * view whose top margin is pushed down by the status bar height. setStatusBarVisible shows or
 * hides the placeholder and adds or removes that margin together. A boolean under tag key -123
 * records whether the margin is applied, so repeated calls do not stack. Resources come from an
 * Application obtained by reflection on ActivityThread.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.read.utils.TabletChecker;
import com.dorlavio.szjc.sdk.util.SessionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <pre>
 *     desc  : 沉浸式状态栏相关工具类
 * </pre>
 */
public class StatusBarUtil {

    /**
     * Looks up the platform dimension resource "status_bar_height" in the android package and
     * returns it in pixels.
     */
    public static int getStatusBarHeight() {
        Resources resources = StatusBarUtil.getApplication().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * 设置状态栏显示或隐藏
     *
     * @param activity from
     */
    public static void setStatusBarVisible(Activity activity, boolean visible) {
        setStatusBarVisible(activity.getWindow(), visible);
    }

    public static void setStatusBarVisible(Window window, boolean visible) {

        // Showing leaves fullscreen mode, makes the placeholder visible and puts the margin back;
        // hiding does the reverse. The bar and the offset therefore always change together.
        if (visible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            showStatusBarView(window);
            applyMarginTop(window);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideStatusBarView(window);
            restoreMarginTop(window);
        }
    }

    /**
     * 设置状态栏黑色字体图标（6.0以上版本）
     *
     * @param activity from
     */
    public static void setStatusBarLightMode(Activity activity, boolean isBlack) {
        setStatusBarLightMode(activity.getWindow(), isBlack);
    }

    /**
     * Works only from API 23; earlier versions are left unchanged. isBlack sets
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark icons. Reading the flags, changing them
     * and writing them back keeps the other visibility flags.
     */
    public static void setStatusBarLightMode(Window window, boolean isBlack) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (isBlack) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

    public static void addMarginTop(View topView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        // The "TAG_OFFSET" tag lets applyMarginTop and restoreMarginTop find this view later from
        // the window's decor view. It replaces any plain tag the view already had.
        topView.setTag("TAG_OFFSET");
        Object tag = topView.getTag(-123);
        // If the margin is already applied, the method returns here. Example: with a status bar of
        // 63 px, a top margin of 10 becomes 73, and a second call leaves it at 73.
        if(tag != null && (boolean)tag) return;
        // The view's layout params must be MarginLayoutParams for this cast.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
        layoutParams.setMargins(
                layoutParams.leftMargin,
                layoutParams.topMargin + getStatusBarHeight(),
                layoutParams.rightMargin,
                layoutParams.bottomMargin);
        topView.setTag(-123, true);
    }

    public static void removeMarginTop(View topView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        // The height is subtracted only if addMarginTop applied it, so 73 returns to 10 and the
        // flag is cleared. A view that never got the margin is left alone.
        Object tag = topView.getTag(-123);
        if (tag != null && (boolean) tag){
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
            layoutParams.setMargins(
                    layoutParams.leftMargin,
                    layoutParams.topMargin - getStatusBarHeight(),
                    layoutParams.rightMargin,
                    layoutParams.bottomMargin);
            topView.setTag(-123, false);
        }


    }


    private static void applyMarginTop(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        // Finds the first view under the decor view tagged "TAG_OFFSET"; if there is none, nothing
        // happens.
        View parent = window.getDecorView().findViewWithTag("TAG_OFFSET");
        if (parent == null) return;
        addMarginTop(parent);
    }

    private static void restoreMarginTop(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        View parent = window.getDecorView().findViewWithTag("TAG_OFFSET");
        if (parent == null) return;
        removeMarginTop(parent);
    }





    /**
     * 设置状态栏颜色
     *
     * @param activity from
     * @param color    状态栏颜色值
     * @return 生成一个和状态栏大小相同的彩色矩形条
     */
    public static View setStatusBarColor(Activity activity, @ColorInt int color) {
        return setStatusBarColor(activity, color, false);
    }

    /**
     * 设置状态栏颜色
     *
     * @param activity      from
     * @param color         状态栏颜色值
     * @param statusBarAlpha true时添加到DecorView，否则添加到content
     * @return 生成一个和状态栏大小相同的彩色矩形条
     */
    public static View setStatusBarColor(Activity activity, @ColorInt int color, boolean statusBarAlpha) {
        // Below KitKat nothing changes and null is returned, so callers must allow for a null
        // view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return null;
        setTranslucentStatusBar(activity);
        return addStatusBarView(activity, color, statusBarAlpha);
    }

    /**
     * 添加状态栏占位视图
     *
     * @param activity activity
     */
    private static  View addStatusBarView(Activity activity, @ColorInt int color, boolean statusBarAlpha) {
        ViewGroup decorView = statusBarAlpha ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        // An existing placeholder is shown again and recolored instead of adding a second one. The
        // search covers only the parent chosen above.
        View statusBarView = decorView.findViewWithTag("TAG_STATUS_BAR");
        if (statusBarView != null) {
            if (statusBarView.getVisibility() == View.GONE) {
                statusBarView.setVisibility(View.VISIBLE);
            }

            statusBarView.setBackgroundColor(color);
        } else {
            statusBarView = createStatusBarView(activity, color);
            decorView.addView(statusBarView);
        }
        return statusBarView;
    }

    private static void hideStatusBarView(Window window) {
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        // Both hide and show search from the decor view, which contains the content frame, so they
        // find the placeholder whichever parent it was added to.
        View statusBarView = decorView.findViewWithTag("TAG_STATUS_BAR");
        if (statusBarView == null) return;
        statusBarView.setVisibility(View.GONE);
    }

    private static void showStatusBarView(Window window) {
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarView = decorView.findViewWithTag("TAG_STATUS_BAR");
        if (statusBarView == null) return;
        statusBarView.setVisibility(View.VISIBLE);
    }

    /**
     * 创建状态栏占位视图
     *
     * @param activity from
     * @param color    状态栏颜色值
     * @return 状态栏占位视图
     */
    private static View createStatusBarView(Activity activity, @ColorInt int color) {
        // 绘制一个和状态栏一样高的矩形，并添加到视图中
        View statusBarView = new View(activity);
        // The placeholder fills the full width and is exactly one status bar high.
        statusBarView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight()));
        statusBarView.setBackgroundColor(color);
        statusBarView.setTag("TAG_STATUS_BAR");
        return statusBarView;
    }

    /**
     * 使状态栏透明
     *
     * @param activity from
     */
    @TargetApi(19)
    private static void setTranslucentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;

        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 保留已有的浅色状态栏标志
                int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
                // The AND keeps only the light-status-bar bit and drops all other flags. The next
                // line adds LAYOUT_STABLE and LAYOUT_FULLSCREEN, so content draws under the bar
                // while the icon tone stays as it was.
                systemUiVisibility &= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                window.getDecorView().setSystemUiVisibility(systemUiVisibility);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            // A transparent system bar lets the colored placeholder view show through in its
            // place.
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4使用半透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }


    /**
     * Gets the running Application without a Context by calling
     * ActivityThread.currentActivityThread().getApplication() through reflection. If the
     * application is null, the NullPointerException is not one of the caught types, so it
     * propagates. Any reflection failure is printed and then ends in the same NullPointerException
     * at the bottom.
     */
    public static Application getApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getMethod("currentActivityThread");
            Object at = currentActivityThread.invoke(null);
            Method getApplication = activityThread.getMethod("getApplication");
            Object app =  getApplication.invoke(at);
            if (app == null) {
                throw new NullPointerException("u should init first");
            }
            return (Application)app;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        throw new NullPointerException("u should init first");

    }

    public static void setStatusBarStyle(Activity activity) {
        // Tablets get light icons (light mode off), and phones get dark icons.
        if(TabletChecker.isTablet(SzjcSdk.getContext())) {
            StatusBarUtil.setStatusBarLightMode(activity, false);
        } else {
            StatusBarUtil.setStatusBarLightMode(activity , true);
        }
        // The theme color string must be a format Color.parseColor accepts; otherwise it throws
        // IllegalArgumentException before any color is applied.
        final int color = Color.parseColor(SessionManager.getInstance().getThemeColor());
        StatusBarUtil.setStatusBarColor(activity, color);
    }
}

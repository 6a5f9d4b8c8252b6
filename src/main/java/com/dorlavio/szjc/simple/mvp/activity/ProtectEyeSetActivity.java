/*
 * Settings screen for the eye-protection reminder. It has a switch that turns the reminder on or
 * off, and a wheel picker in a bottom popup that sets the interval from 5 to 120 minutes. All
 * state lives in ProtectEyeHelper: the screen reads it during initData and writes every change
 * straight back. Flipping the switch resets the counter and then starts or stops the countdown.
 * Choosing a wheel entry stores the new interval at once. When the popup closes, the countdown
 * restarts only if the interval differs from its value when the popup opened.
 */
package com.dorlavio.szjc.simple.mvp.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.qqtheme.framework.widget.WheelView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.read.view.StatusBarUtil;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.utils.ProtectEyeHelper;
import com.dorlavio.szjc.simple.utils.ScreenUtils;
import com.dorlavio.szjc.simple.utils.SimpleChildThemeHelper;
import com.dorlavio.szjc.simple.utils.view.FixNPopWindow;
import com.dorlavio.szjc.simple.utils.view.SlideSwitch;
import com.dorlavio.szjc.simple.utils.view.TitleView;
import com.velvalix.frame.baseui.kit.ToastUtils;
import com.velvalix.frame.baseui.mvp.View.BaseActivity;
import com.velvalix.frame.baseui.mvp.View.EmptyView;
import com.velvalix.frame.baseui.mvp.View.LoadingView2;
import com.velvalix.frame.baseui.mvp.View.SideMenuView;
import com.velvalix.frame.baseui.mvp.View.TitleBar;
import com.velvalix.frame.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 护眼模式设置
 */
@NBSInstrumented
public class ProtectEyeSetActivity extends BaseActivity {

    /**
     * 护眼模式开关
     */
    private SlideSwitch protectEyeSwitch;
    /**
     * 护眼模式倒计时
     */
    private TextView countdownTimeView;

    /**
     * Tapping it opens the time picker; it is also the anchor the popup is shown against.
     */
    private TextView timeSetView;

    /**
     * Holds the picker entries "5" through "120"; entry i stands for i + 5 minutes.
     */
    List<String> timeOptions = new ArrayList<>();

    /**
     * Built on the first picker opening and then reused, together with wheelView, for every later
     * opening.
     */
    FixNPopWindow popWindow = null;
    private WheelView wheelView;

    /**
     * Interval in minutes captured when the popup opens; the dismiss listener compares against it
     * to tell whether the interval changed.
     */
    private int timeAtPopupOpen = 0;

    @Override
    public void initData(Bundle savedInstanceState) {
        // Student users get the child theme with its own back icon. Other users get the regular
        // title bar, tinted with the session theme color.
        if (SimpleChildThemeHelper.isStudentUser()) {
            StatusBarUtil.setStatusBarColor(this, 0).setBackgroundResource(R.drawable.icon_child_statusbar);
            StatusBarUtil.setStatusBarLightMode(this, true);
            SimpleChildThemeHelper.setChildThemeTitleBar(getApplicationContext(), (TitleView) titleBar, "护眼设置");
            SimpleChildThemeHelper.setChildThemeTitleBarBackIcon(getApplicationContext(), (TitleView) titleBar, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    finish();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        } else {
            StatusBarUtil.setStatusBarStyle(this);

            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.back);
            if (ScreenUtils.isTabletDevice(this)) {
                drawable = ContextCompat.getDrawable(this, R.drawable.back);
                titleBar.getTitle_text().setTextColor(Color.parseColor(SzjcSdk.textColor));
            } else {
                drawable = ContextCompat.getDrawable(this, R.drawable.pep_back_gray);
                titleBar.getTitle_text().setTextColor(Color.parseColor(SzjcSdk.blackColor));
            }
            // setCompoundDrawables needs the bounds set first; they shift the icon 15 px right, so
            // a 24x24 icon spans x 15 to 39.
            drawable.setBounds(15, 0, drawable.getIntrinsicWidth()+15, drawable.getIntrinsicHeight());
            titleBar.getLeft_button().setBackground(null);
            titleBar.getLeft_button().setCompoundDrawables(drawable, null, null, null);
            titleBar.getLeft_button().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    finish();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            titleBar.getRight_button().setVisibility(View.GONE);
            titleBar.getTitle_text().setText("护眼设置");
            titleBar.setBackColor(Color.parseColor(SessionManager.getInstance().getThemeColor()));
        }
        StatusBarUtil.addMarginTop(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));

        // 初始化护眼模式时间选项
        if (!timeOptions.isEmpty()) {
            // The list is cleared first so a repeated initData does not add a second copy of the
            // entries; the loop adds 116 strings.
            timeOptions.clear();
        }
        for (int i = 5; i <= 120; i++) {
            timeOptions.add(i + "");
        }

        protectEyeSwitch = (SlideSwitch) findViewById(R.id.tbn_toggle_protect_eye);
        countdownTimeView = (TextView) findViewById(R.id.tv_countdown_time_value);
        int timeOfProtectEye = ProtectEyeHelper.getInstance().getTimeOfProtectEye();
        // Shows the stored interval with a minutes suffix, so 30 becomes "30分钟".
        countdownTimeView.setText(timeOfProtectEye + "分钟");

        timeSetView = (TextView) findViewById(R.id.tv_set_protect_eye_time);
        timeSetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                showTimePicker();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Sets the switch to match the helper's current on/off state.
        if (ProtectEyeHelper.getInstance().getProtectEyeStatus()) {
            protectEyeSwitch.setState(true);
        } else {
            protectEyeSwitch.setState(false);
        }
        protectEyeSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void onSlideStateChecked(boolean checked) {

                // The counter is reset in both directions, so turning the reminder on always
                // starts a fresh countdown.
                ProtectEyeHelper.getInstance().toggleProtectEye(checked);
                ProtectEyeHelper.getInstance().resetCounter();

                if (checked) {
                    ToastUtils.show(getApplicationContext(), "开启视力保护提醒功能");
                    ProtectEyeHelper.getInstance().startCountDown();
                } else {
                    ToastUtils.show(getApplicationContext(), "关闭视力保护提醒功能");
                    ProtectEyeHelper.getInstance().stopCountDown();
                }
            }
        });
    }

    private void showTimePicker() {

        // The picker opens only while the reminder is on; otherwise the tap does nothing.
        if (!ProtectEyeHelper.getInstance().getProtectEyeStatus()) {
            // 未开启护眼模式，不能设置时长
            return;
        }

        if (popWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.app_layout_choose_protect_eye_times, null);
            wheelView = (WheelView) contentView.findViewById(R.id.wheelview);
            wheelView.setItems(timeOptions);
            wheelView.setUseWeight(true);
            wheelView.setDividerColor(Color.GRAY);
            // Cycling is disabled so the wheel stops at 5 and 120 instead of wrapping around.
            wheelView.setCycleDisable(true);
            wheelView.setGravity(Gravity.CENTER);
            wheelView.setTextColor(Color.BLACK);
            wheelView.setTextSize(15);
            wheelView.setVisibleItemCount(7);
            wheelView.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
                @Override
                public void onSelected(int index) {
                    Logger.log("ProtectEyeSetActivity", "index : " + index);
                    // The bounds check keeps the index inside the list. The stored minutes are
                    // index + 5, which matches the entry text: index 25 shows "30" and stores 30.
                    // The value is saved at once, while the popup is still open.
                    if (!timeOptions.isEmpty() && timeOptions.size() > index) {
                        String time = timeOptions.get(index);
                        countdownTimeView.setText(time + "分钟");

                        ProtectEyeHelper.getInstance().setTimeOfProtectEye(index + 5);
                    }
                }
            });

            // Tapping the area outside the picker closes the popup, which triggers the dismiss
            // listener below.
            contentView.findViewById(R.id.v_outside).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    if (popWindow != null) {
                        popWindow.dismiss();
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            popWindow = new FixNPopWindow().set(contentView, getApplicationContext());
            popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The countdown restarts from zero only if the interval changed during this
                    // opening. For example, 30 at open and 45 at close gives a diff of 15 and a
                    // restart, while choosing 30 again leaves the running countdown untouched.
                    int diff = ProtectEyeHelper.getInstance().getTimeOfProtectEye() - timeAtPopupOpen;
                    if (diff != 0) {
                        ProtectEyeHelper.getInstance().resetCounter().startCountDown();
                    }
                }
            });
        }

        popWindow.showAtBottom(timeSetView);
        // Recorded on every opening, not just the first, so each dismiss compares against the
        // value from its own opening.
        timeAtPopupOpen = ProtectEyeHelper.getInstance().getTimeOfProtectEye();

        if (wheelView != null) {
            // Turns the stored minutes back into a wheel index, so 30 becomes 25. A stored value
            // outside 5 to 120 gives an out-of-range index, and the wheel then keeps its previous
            // selection.
            int timeOfProtectEye = ProtectEyeHelper.getInstance().getTimeOfProtectEye() - 5;
            if (!timeOptions.isEmpty() && timeOfProtectEye >= 0 && timeOfProtectEye < timeOptions.size()) {
                Logger.log("ProtectEyeSetActivity", "first index : " + timeOfProtectEye);
                wheelView.setSelectedIndex(timeOfProtectEye);
            }
        }
    }

    @Override
    public TitleBar createTitleBar() {
        return new TitleView(this);
    }

    /**
     * This screen uses no empty view, error view or presenter, so these hooks return null.
     */
    @Override
    public LoadingView2 createEmptyView() {
        return null;
    }

    @Override
    public EmptyView createErrorView() {
        return null;
    }

    @Override
    protected SideMenuView createPresenter() {
        return null;
    }

    /**
     * Returns false, so no refresh layout is requested.
     */
    @Override
    public boolean useRefreshLayout() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.app_activity_set_protect_eye;
    }

    @Override
    public Object getPresenter() {
        return null;
    }

    /**
     * This and the other lifecycle overrides below only wrap the superclass call with
     * instrumentation calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}

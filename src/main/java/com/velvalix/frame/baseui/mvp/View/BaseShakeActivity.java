/*
 * Listens to the accelerometer while the activity is resumed and treats a reading above 17 m/s² on
 * any one axis as a shake. On a shake, if neither isShaking nor Logger is active, it activates and
 * initializes Logger with a ContextReporter and posts a message to ShakeHandler. The handler then
 * vibrates for 300 ms and calls the subclass's onShake. The listener is registered in onResume and
 * removed in onPause.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.baseui.mvp.MvpView;
import com.velvalix.frame.baseui.mvp.Presenter;
import com.velvalix.frame.diagnostics.collector.ContextReporter;
import com.velvalix.frame.diagnostics.report.Logger;
import com.stats.agent.StatsAgent;

import java.lang.ref.WeakReference;

/**
 * <p>Title:BaseShakeActivity.java</p>
 */
public abstract class BaseShakeActivity<P extends Presenter> extends BaseActivity<P> implements SensorEventListener, MvpView<P> {

    protected SensorManager sensorManager;                                          // 声明传感器管理对象

    protected Sensor accelerometer;                                                 // 声明加速度传感器对象

    private Vibrator vibrator;                                                      // 声明震动服务对象

    private String tag2 = "BaseShakeActivity";

    /**
     * Set on the first detected shake and never cleared here, so later shakes are ignored unless a
     * subclass resets it.
     */
    protected Boolean isShaking = false;

    /**
     * Created in onCreate, before onResume registers for sensor events, so onSensorChanged always
     * finds it set.
     */
    private ShakeHandler shakeHandler;

    protected BaseShakeActivity() {
        super();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shakeHandler = new ShakeHandler(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onResume() {				// 方法：重新进入时运行
        super.onResume();						// 执行父类的方法
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);	// 获取系统服务（SENSOR_SERVICE 传感器服务）
        if (sensorManager != null) {			// 如果系统存在这个传感器服务
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);	// 获取传感器类型：加速器
            if (accelerometer != null) {		// 如果系统存在这个加速器
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);	// 注册：声明，传感器类别，传感器数据获取速率
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPause(activity);
        AnalyticsLogger.onPause(activity);
        // unregisterListener(this) drops every sensor this listener holds, matching the
        // registration in onResume.
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float xValue = event.values[0];
            float yValue = event.values[1];
            float zValue = event.values[2];
            // The readings include gravity, about 9.8 m/s² on the axis facing down, so a phone at
            // rest stays under the threshold. For example, x = 18.2 passes, while 9.8 on z alone
            // does not.
            if (Math.abs(xValue) > 17 || Math.abs(yValue) > 17 || Math.abs(zValue) > 17) {
                // Logger.isActive is static, so a shake is ignored while the logger is already
                // active, whichever activity set it.
                if (!isShaking && !Logger.isActive) {
                    isShaking = true;
                    Logger.isActive = true;
                    Logger.init();
                    Logger.setReporter(new ContextReporter(BaseApplication.getAppContext()));
                    // Posted as message 1, so vibration and onShake run on the looper of the
                    // thread that created the handler in onCreate.
                    shakeHandler.obtainMessage(1).sendToTarget();
                }
            }
        }
    }

    public abstract void onShake();

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * Holds the activity given at construction; message 1 uses that activity's vibrator, then
     * calls its onShake.
     */
    private static class ShakeHandler extends Handler {

        private WeakReference<BaseShakeActivity> activityRef;

        private BaseShakeActivity activity;

        public ShakeHandler(BaseShakeActivity activity) {
            activityRef = new WeakReference(activity);
            if (activityRef != null) this.activity = activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                activity.vibrator.vibrate(300);
                activity.onShake();
            }
        }
    }
}

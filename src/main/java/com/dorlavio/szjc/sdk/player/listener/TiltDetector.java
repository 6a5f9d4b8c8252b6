/*
 * Turns sensor readings into one-shot left or right tilt events. Readings that arrive less than 70
 * ms after the last handled one are dropped. An x value beyond 7 or below -7 fires the matching
 * callback once. Detection re-arms only after x returns to the middle band.
 */
package com.dorlavio.szjc.sdk.player.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class TiltDetector implements SensorEventListener {

    private SensorManager sensorManager;
    private long lastTime;
    private TiltListener listener;

    public interface TiltListener {
        public void onTiltLeft();
        public void onTiltRight();
    }

    /** The caller registers the detector with the sensor manager; stop() unregisters it. */
    public TiltDetector(SensorManager sensorManager, TiltListener listener) {
        this.sensorManager = sensorManager;
        this.listener = listener;
    }

    public void stop(){
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long time = System.currentTimeMillis();
        // lastTime starts at 0, so the first reading always passes; after that, at most one
        // reading per 70 ms is handled.
        if ((time - lastTime) < 70) {
            return;
        }
        lastTime = time;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // 倾斜状态下只触发一次，回到中间后才能再次触发
        if (x > 7.0f) {

            if (!tilted && listener != null) {
                listener.onTiltRight();
                tilted = true;
            }

        } else if (x < -7.0f) {
            if (!tilted && listener != null) {
                listener.onTiltLeft();
                tilted = true;
            }

        } else {
            // Any x from -7 to 7 inclusive re-arms detection for both directions.
            tilted = false;
        }
    }

    /**
     * A single flag is shared by both directions, so swinging from right tilt straight to left
     * tilt, without a handled reading in the middle band, fires nothing. While the listener is
     * null the flag is never set.
     */
    private boolean tilted;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}

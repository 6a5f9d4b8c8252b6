/*
 * Base activity for video playback screens. onCreate sets window flags and calls the subclass
 * hooks initLayout, initViews, initData and initListeners; bindControls then wires whichever
 * control views those hooks assigned, and the headset and network receivers are registered.
 * Touches on the surface view become taps that toggle the control bars, or drags that seek, change
 * window brightness or change stream volume, and each result is reported through abstract
 * callbacks. A Handler hides the controls and the lock icon 10 seconds after they are shown. A
 * wake lock is held from onResume to onPause, and onDestroy unregisters the receivers, releases
 * the player controller and drops pending messages.
 */
package com.dorlavio.szjc.sdk.player;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.player.control.ControlPanel;
import com.dorlavio.szjc.sdk.player.listener.ConnectNetReceiver;
import com.dorlavio.szjc.sdk.player.listener.HeadPhonePlugReceiver;
import com.dorlavio.szjc.sdk.player.listener.HeadsetStateListener;
import com.dorlavio.szjc.sdk.player.listener.PlayStateListener;
import com.dorlavio.szjc.sdk.player.listener.ScreenListener;
import com.dorlavio.szjc.sdk.player.listener.TiltDetector;

import java.io.File;
import java.io.IOException;

/**
 * 视频播放页面公用基类
 */
public abstract class BasePlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Kind of drag in progress; set by the touch listener and passed to onTouchModeEnd when the
     * gesture ends.
     */
    public enum TouchMode {
        None(0),
        VolumeTouch(1),
        BrightTouch(2),
        SpeedTouch(3);

        private int value;

        TouchMode(int v) {
            value = v;
        }
    }

    TiltDetector orientationSensor;
    protected Activity hostActivity;
    protected PlayerController controller;
    protected PowerManager.WakeLock wakeLock;
    protected KeyguardManager.KeyguardLock keyguardLock;
    protected HeadPhonePlugReceiver headsetReceiver;
    protected ConnectNetReceiver networkReceiver;
    private ScreenListener screenListener;
    protected ImageView lockIcon;
    protected AudioManager audioManager;
    private TouchMode touchMode;
    private String tag = "BasePlayerActivity";
    protected ProgressDialog progressDialog;
    protected TelephonyManager telephonyManager;

    // control panel views
    protected ViewGroup controlBar;
    protected View rewindButton;
    protected View playButton;
    protected View forwardButton;
    protected SeekBar seekBar;
    protected TextView timeText;
    protected View fullscreenButton;
    protected View lockButton;
    protected boolean controlsVisible = true;
    /**
     * Whether the control bars are currently shown; toggleControls, showControls and hideControls
     * read it and flip it.
     */
    protected boolean controlsShown = true;

    // top bar and bottom bar
    protected ViewGroup topBar;
    protected ViewGroup bottomBar;
    protected SurfaceView surfaceView;
    protected SurfaceHolder surfaceHolder;

    // gesture recognition
    protected boolean seekingHorizontal = false;
    /**
     * Set once a drag is claimed as vertical; it blocks horizontal seeking until the gesture ends,
     * and seekingHorizontal blocks vertical adjustment in the same way.
     */
    protected boolean adjustingVertical = false;
    protected int maxVolume;
    /**
     * -1 means the stream volume has not been read yet. Each touch-down resets it, and the first
     * volume move of that gesture replaces it with the current volume.
     */
    protected int baseVolume = -1;
    ContentResolver contentResolver;
    /**
     * Last value read from the system brightness setting, which adjustBrightness divides by 255;
     * -1 until the first successful read.
     */
    protected float currentBrightness = -1;
    /**
     * Set from canWriteSettings in onCreate; it gates prepareActivity during brightness drags and
     * restoreActivity in onDestroy.
     */
    protected boolean brightnessWritable = false;
    protected ControlPanel controlPanel;
    protected float downX = 0;
    protected float downY = 0;

    // feature toggles
    protected boolean volumeGestureEnabled = true;
    protected boolean brightnessGestureEnabled = true;
    protected boolean speedGestureEnabled = true;
    protected boolean progressEnabled = true;
    protected boolean resumeEnabled = true;
    /**
     * locked keeps the lock icon visible when the controls or the icon timer would hide it;
     * screenLocked instead turns every touch into showing the lock icon.
     */
    protected boolean locked = false;
    protected boolean screenLocked = false;
    protected int playbackSpeed = 1;

    /**
     * The network receiver's onPrevious is forwarded as a connection and its onNext as a
     * disconnection.
     */
    private PlayStateListener networkCallback = new PlayStateListener() {
        @Override
        public void onPrevious() {
            onNetworkConnected();
        }

        @Override
        public void onNext() {
            onNetworkDisconnected();
        }
    };

    private HeadsetStateListener headsetCallback = new HeadsetStateListener() {
        @Override
        public void onPlugged() {
            onHeadsetPlugged();
        }

        @Override
        public void onUnplugged() {
            onHeadsetUnplugged();
        }
    };

    // auto-rotate callback
    TiltDetector.TiltListener orientationCallback = new TiltDetector.TiltListener() {
        @Override
        public void onTiltLeft() {
            // The orientation is requested only when it differs from the current request, so
            // repeated tilt events do not request the same value again.
            if (getRequestedOrientation() != 8) {
                setRequestedOrientation(8);
                File cwd = new File("");
                try {
                    cwd.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onTiltRight() {
            if (getRequestedOrientation() != 0) {
                setRequestedOrientation(0);
            }
        }
    };

    public static void prepareActivity(Activity activity) {
    }

    /**
     * Returns false, so onCreate leaves brightnessWritable false and the prepareActivity and
     * restoreActivity calls are not reached.
     */
    public static boolean canWriteSettings(ContentResolver resolver) {
        return false;
    }

    public static void restoreActivity(Activity activity) {
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    /**
     * The receiver is unregistered before its listener is cleared; headsetReceiver must be
     * non-null here, which registerHeadsetReceiver in onCreate ensures.
     */
    private void unregisterHeadsetReceiver() {
        unregisterReceiver(headsetReceiver);
        headsetReceiver.setListener(null);
    }

    /**
     * Creates a new receiver on each call, registers it for headset plug broadcasts and attaches
     * headsetCallback, which routes to onHeadsetPlugged and onHeadsetUnplugged.
     */
    protected void registerHeadsetReceiver() {
        headsetReceiver = new HeadPhonePlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(headsetReceiver, filter);
        headsetReceiver.setListener(headsetCallback);
    }

    /**
     * Same pattern for connectivity change broadcasts, routed through networkCallback to the
     * network hooks.
     */
    protected void registerNetworkReceiver() {
        networkReceiver = new ConnectNetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);
        networkReceiver.setListener(networkCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(tag, "onCreate");
        getWindow().setFlags(128, 128);
        hostActivity = this;
        // initLayout runs before initViews so the views the subclass looks up already exist;
        // initViews must assign the control fields before bindControls reads them.
        initLayout();
        getWindow().setFlags(1024, 1024);
        initViews();
        initData();
        initListeners();
        // Runs after all the init hooks because it wires only the control views that are non-null
        // at this point.
        bindControls();
        registerHeadsetReceiver();
        registerNetworkReceiver();
        contentResolver = hostActivity.getContentResolver();
        brightnessWritable = canWriteSettings(contentResolver);
    }

    /**
     * Each listener forwards to an abstract hook and is attached only if the subclass assigned the
     * view, so a layout may leave out any control. Click handlers are wrapped in
     * NBSActionInstrumentation enter and exit calls.
     */
    protected void bindControls() {
        if (rewindButton != null) {
            rewindButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    onRewindClick();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    onPlayClick();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
        if (forwardButton != null) {
            forwardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    onForwardClick();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    onSeekStop(seekBar);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    onSeekStart(seekBar);
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onSeekProgress(seekBar, progress, fromUser);
                }
            });
        }
        if (lockButton != null) {
            lockButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    onLockClick();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    onFullscreenClick();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        if (surfaceView != null) {
            // The activity registers itself as the surface callback, so surfaceCreated,
            // surfaceChanged and surfaceDestroyed below forward to the subclass hooks.
            surfaceHolder = surfaceView.getHolder();
            surfaceView.setOnTouchListener(touchListener);
            surfaceHolder.addCallback(this);
        }
        // && binds tighter than ||, so a new ControlPanel is bound when topBar or bottomBar is
        // set, or when controlBar is set and a panel already exists.
        if (topBar != null || bottomBar != null || controlBar != null && controlPanel != null) {
            controlPanel = new ControlPanel();
            controlPanel.bind(topBar, bottomBar, controlBar);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(tag, newConfig.toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(tag, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with releaseWakeLock in onPause, so the lock is held only while the activity is
        // resumed.
        acquireWakeLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
        releaseWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(tag, "surfaceChanged..........");
        onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(tag, "surfaceCreated..........");
        onSurfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(tag, "surfaceDestroyed..........");
        onSurfaceDestroyed(holder);
    }

    /**
     * Releases any lock still held before creating a new one, so repeated resumes do not stack
     * locks; the new lock is tagged with the activity's local class name.
     */
    private void acquireWakeLock() {
        Log.i("", "屏幕唤醒打开");
        if (wakeLock != null) {
            wakeLock.release();
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(536870922, getLocalClassName());
        wakeLock.acquire();
    }

    /**
     * The field is cleared after release, so the second call made by onDestroy after onPause finds
     * null and skips the release.
     */
    private void releaseWakeLock() {
        Log.i("", "屏幕唤醒关闭");
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Needs headsetReceiver, so it runs before that field is nulled at the end of this method.
        unregisterHeadsetReceiver();
        unregisterNetworkReceiver();
        releaseWakeLock();
        dismissProgress();
        if (brightnessWritable) {
            restoreActivity(hostActivity);
        }
        if (screenListener != null) {
            screenListener.setListener(null);
            screenListener = null;
        }
        if (orientationSensor != null) {
            orientationSensor.stop();
        }
        // The controller is stopped before it is released and then dropped, so later show and hide
        // calls see null and do nothing.
        if (controller != null) {
            controller.stop();
            controller.release();
            controller = null;
        }
        // Pending delayed messages are removed so they cannot run hideControls or change the lock
        // icon after destroy.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        uiHandler = null;
        controller = null;
        telephonyManager = null;
        keyguardLock = null;
        headsetReceiver = null;
    }

    /**
     * Creates the dialog once and reuses it. It cannot be cancelled, but key code 4 finishes the
     * host activity. It is shown only while the activity is not finishing and the dialog is not
     * already showing, and any exception is logged instead of thrown.
     */
    protected void showProgress(String msg) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(hostActivity);
                progressDialog.setCancelable(false);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == 4) {
                            hostActivity.finish();
                        }
                        return false;
                    }
                });
            }
            if (hostActivity != null && !hostActivity.isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
    }

    /**
     * The dialog object is kept after dismissal so showProgress can show it again.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }
    }

    protected void toggleControls() {
        if (controlsShown) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Does nothing without a controller or when the controls are already shown. The pending hide
     * message is removed before a new one is queued, so only one 10-second auto-hide is pending
     * and each show restarts the timer.
     */
    protected void showControls() {
        if (controller != null && !controlsShown) {
            controlsShown = true;
            if (controlPanel != null) {
                controlPanel.show();
            }
            if (lockIcon != null) {
                lockIcon.setVisibility(0);
            }
            uiHandler.removeMessages(131072);
            uiHandler.sendEmptyMessageDelayed(131072, 10000L);
            return;
        }
    }

    /**
     * Controls stay up while the controller is not playing or is buffering, so an auto-hide
     * message that arrives then leaves them shown. The lock icon is hidden only when not locked.
     */
    protected void hideControls() {
        if (controller != null && controlsShown) {
            if (!controller.isPlaying() || controller.isBuffering()) {
                return;
            }
            controlsShown = false;
            if (controlPanel != null) {
                controlPanel.hide();
            }
            if (!locked && lockIcon != null) {
                lockIcon.setVisibility(8);
            }
        }
    }

    /**
     * Sets stream 3's volume to the volume at the start of the drag plus a share of its maximum;
     * delta is the upward drag as a fraction of screen height, and the cast truncates toward zero.
     * With maxVolume 15 and baseVolume 7, delta 0.3 gives (int) 4.5 = 4, so 11; delta -0.6 gives
     * -9 + 7 = -2, which is clamped to 0.
     */
    public void adjustVolume(float delta) {
        if (audioManager == null) {
            // Looked up on the first volume drag; maxVolume is read once at the same time.
            audioManager = (AudioManager) hostActivity.getSystemService("audio");
            maxVolume = audioManager.getStreamMaxVolume(3);
        }
        // Reading the volume only when baseVolume is -1 fixes the start point for the whole drag,
        // so each move applies the total offset from the start instead of adding to the last
        // result.
        if (baseVolume == -1) {
            baseVolume = audioManager.getStreamVolume(3);
            if (baseVolume < 0) {
                baseVolume = 0;
            }
        }
        int newVolume = (int) (delta * maxVolume) + baseVolume;
        if (newVolume > maxVolume) {
            newVolume = maxVolume;
        } else if (newVolume < 0) {
            newVolume = 0;
        }
        audioManager.setStreamVolume(3, newVolume, 0);
        onVolumeChanged(newVolume, maxVolume);
    }

    /**
     * Sets window brightness to the system setting plus delta, where delta is the upward drag as a
     * fraction of screen height. The setting is read again on every call, with 200 as the default,
     * so it is the base for each move rather than the last window value. With setting 200 and
     * delta 0.1, 200/255 ≈ 0.784 + 0.1 = 0.884, reported as (int)(0.884 × 15) = 13 of 15.
     */
    public void adjustBrightness(float delta) {
        if (brightnessWritable && canWriteSettings(contentResolver)) {
            prepareActivity(hostActivity);
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        try {
            currentBrightness = Settings.System.getInt(contentResolver, "screen_brightness", 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("slide", "percent is " + delta + "____" + currentBrightness);
        lp.screenBrightness = delta + currentBrightness / 255.0f;
        // The result is clamped to the range 0.005 to 1 before it is applied.
        if (lp.screenBrightness > 1) {
            lp.screenBrightness = 1;
        }
        if (lp.screenBrightness < 0.005f) {
            lp.screenBrightness = 0.005f;
        }
        getWindow().setAttributes(lp);
        onBrightnessChanged((int) (lp.screenBrightness * 15.0f), 15);
    }

    /**
     * Consumes every event on the surface view by returning true; the screen size is read from the
     * default display on each event.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            Display windowManagerDisplay = hostActivity.getWindowManager().getDefaultDisplay();
            int screenWidth = windowManagerDisplay.getWidth();
            int screenHeight = windowManagerDisplay.getHeight();
            // While screenLocked, no gesture is tracked; any touch shows the lock icon and
            // restarts its 10-second hide message.
            if (!screenLocked) {
                switch (event.getAction()) {
                    // Records the start point and clears the mode for a new gesture.
                    case 0:
                        downX = event.getX();
                        downY = event.getY();
                        baseVolume = -1;
                        touchMode = TouchMode.None;
                        break;
                    // A gesture that ends within 5 pixels of its start on both axes counts as a
                    // tap and toggles the controls; every gesture end then reports its mode and
                    // frees both axes for the next gesture.
                    case 1:
                        if (Math.abs(downX - event.getX()) < 5.0f && Math.abs(downY - event.getY()) < 5.0f) {
                            seekingHorizontal = false;
                            toggleControls();
                        }
                        onTouchModeEnd(touchMode);
                        seekingHorizontal = false;
                        adjustingVertical = false;
                        break;
                    case 2:
                        // Deltas are measured from the start point, not from the previous event,
                        // and deltaY is positive when the finger moves up.
                        float deltaX = event.getX() - downX;
                        float deltaY = downY - event.getY();
                        float absDeltaX = Math.abs(deltaX);
                        float absDeltaY = Math.abs(deltaY);
                        if (absDeltaX > absDeltaY) {
                            // A horizontal drag becomes a seek only if it started in the upper two
                            // thirds of the screen, no vertical adjustment owns the gesture and it
                            // has moved more than 20 pixels. seekingHorizontal is set even when
                            // speed gestures are disabled, and it still blocks vertical
                            // adjustment. Example: with width 1920, a 480-pixel drag to the right
                            // passes 0.25 to onSpeedSeek.
                            if (absDeltaX > absDeltaY && Math.abs(downY) < (double) screenHeight * 2.0d / 3.0d && !adjustingVertical && absDeltaX > 20.0f) {
                                seekingHorizontal = true;
                                if (speedGestureEnabled) {
                                    touchMode = TouchMode.SpeedTouch;
                                    onSpeedSeek(deltaX / screenWidth);
                                    break;
                                }
                            }
                        } else if (absDeltaX < absDeltaY && !seekingHorizontal && absDeltaY > 20.0f) {
                            // Vertical drags of more than 20 pixels, when no seek owns the
                            // gesture, adjust brightness if they started in the left half and
                            // volume otherwise; screenWidth / 2 is integer division.
                            adjustingVertical = true;
                            if (downX < screenWidth / 2) {
                                if (brightnessGestureEnabled) {
                                    touchMode = TouchMode.BrightTouch;
                                    adjustBrightness(deltaY / screenHeight);
                                }
                            } else if (volumeGestureEnabled) {
                                touchMode = TouchMode.VolumeTouch;
                                adjustVolume(deltaY / screenHeight);
                            }
                        }
                        break;
                }
            } else if (lockIcon != null) {
                lockIcon.setVisibility(0);
                uiHandler.removeMessages(131076);
                uiHandler.sendEmptyMessageDelayed(131076, 10000L);
            }
            return true;
        }
    };

    /**
     * Created on the thread that constructs the activity; its two messages hide the controls and,
     * unless locked, the lock icon.
     */
    protected Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 131072:
                    hideControls();
                    break;
                case 131076:
                    if (!locked && lockIcon != null) {
                        lockIcon.setVisibility(8);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    protected boolean ignoreTouch = false;

    // --- Abstract callbacks for subclasses ---

    protected abstract void initData();

    protected abstract void initListeners();

    protected abstract void initViews();

    /**
     * Called first of the init hooks in onCreate, before initViews, initData and initListeners.
     */
    protected abstract void initLayout();

    protected abstract void onRewindClick();

    protected abstract void onPlayClick();

    protected abstract void onForwardClick();

    protected abstract void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser);

    protected abstract void onSeekStart(SeekBar seekBar);

    protected abstract void onSeekStop(SeekBar seekBar);

    /**
     * percent is the signed horizontal drag from the start point divided by screen width, positive
     * to the right.
     */
    protected abstract void onSpeedSeek(float percent);

    /**
     * Receives brightness on a 0 to 15 scale derived from the clamped window value.
     */
    protected abstract void onBrightnessChanged(int newBrightness, int maxBrightness);

    /**
     * Receives the clamped stream volume together with the stream maximum.
     */
    protected abstract void onVolumeChanged(int newVolume, int maxVolume);

    /**
     * Called at the end of every gesture with the last mode set; it is None unless a drag passed
     * its threshold with its gesture enabled.
     */
    protected abstract void onTouchModeEnd(TouchMode mode);

    protected abstract void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    protected abstract void onSurfaceCreated(SurfaceHolder holder);

    protected abstract void onSurfaceDestroyed(SurfaceHolder holder);

    protected abstract void onLockClick();

    protected abstract void onFullscreenClick();

    protected abstract void onNetworkConnected();

    protected abstract void onNetworkDisconnected();

    protected abstract void onHeadsetPlugged();

    protected abstract void onHeadsetUnplugged();
}

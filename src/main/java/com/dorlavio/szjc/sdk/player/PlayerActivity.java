/*
 * Builds the video screen in code and hands its bars, buttons, seek bar and time label to
 * inherited fields that the base-class hooks below work with. initData picks the source and
 * creates a PlayerController, but the source is only opened once the surface exists. The
 * controller's onPrepared callback then sets the seek bar range, starts playback and starts a
 * half-second tick that refreshes the bar and the time label. seekTarget holds a pending position
 * while the user drags the bar or swipes, so the tick does not overwrite it; that position is
 * applied when the drag or swipe ends.
 */
package com.dorlavio.szjc.sdk.player;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * Plays a video: the file at the "localPath" extra when it exists, else the "url" extra (a file
 * or stream address). Tap shows or hides the bars; swipes seek, set brightness and volume.
 */
public class PlayerActivity extends BasePlayerActivity {
    /**
     * Interval in ms between runs of the tick runnable.
     */
    private static final long TICK = 500;
    /**
     * Rewind and fast-forward jump in ms, so each tap moves 10 s; seekTo clamps the result to
     * 0..duration.
     */
    private static final int STEP = 10000;

    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private String source;
    private TextView hintText;
    /**
     * -1 means no pending seek; a value of 0 or more is a position in ms the user is choosing, and
     * it stops tick from moving the seek bar.
     */
    private int seekTarget = -1;
    /**
     * Set only when a network loss paused a playing stream, so reconnecting resumes only what this
     * class paused itself and not a video the user paused.
     */
    private boolean pausedByNetwork;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; only onPrepared posts it again.
            if (controller == null || !controller.isPrepared()) {
                return;
            }
            if (seekBar != null && seekTarget < 0) {
                seekBar.setProgress(controller.getCurrentPosition());
            }
            showTime(controller.getCurrentPosition());
            // Reposting makes the loop run every 500 ms on the main thread until it is removed in
            // onPrepared (before a fresh post) or in onDestroy.
            progressHandler.postDelayed(this, TICK);
        }
    };

    @Override
    protected void initLayout() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Added first, so the bars and hint added later draw on top of the video.
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Black with alpha 0x99 out of 0xFF, so the video stays partly visible behind the bar.
        top.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        ImageView back = new ImageView(this);
        back.setImageResource(android.R.drawable.ic_menu_revert);
        back.setContentDescription("返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        ImageView rewind = new ImageView(this);
        rewind.setImageResource(android.R.drawable.ic_media_rew);
        rewind.setContentDescription("后退");
        bottom.addView(rewind, new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageView play = new ImageView(this);
        play.setImageResource(android.R.drawable.ic_media_play);
        play.setContentDescription("播放");
        bottom.addView(play, new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageView forward = new ImageView(this);
        forward.setImageResource(android.R.drawable.ic_media_ff);
        forward.setContentDescription("快进");
        bottom.addView(forward, new LinearLayout.LayoutParams(dp(48), dp(48)));
        SeekBar bar = new SeekBar(this);
        // Width 0 with weight 1 lets the seek bar take whatever width the buttons and the time
        // label leave.
        bottom.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView time = new TextView(this);
        time.setTextColor(Color.WHITE);
        bottom.addView(time);
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        TextView hint = new TextView(this);
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Starts hidden; showHint reveals it and onTouchModeEnd hides it again.
        hint.setVisibility(View.GONE);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // The overrides below reach these views only through the inherited fields, e.g. playButton
        // and seekBar.
        topBar = top;
        bottomBar = bottom;
        rewindButton = rewind;
        playButton = play;
        forwardButton = forward;
        seekBar = bar;
        timeText = time;
        hintText = hint;
    }

    /**
     * Converts density-independent pixels to whole pixels, e.g. 48 dp on a screen of density 3.0
     * gives 144 px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    @Override
    protected void initViews() {
        showProgress("正在加载…");
    }

    @Override
    protected void initData() {
        String localPath = getIntent().getStringExtra("localPath");
        String url = getIntent().getStringExtra("url");
        // The local copy wins only if the path names an existing file; otherwise the url extra is
        // used, which may itself be null or empty.
        source = !TextUtils.isEmpty(localPath) && new File(localPath).isFile() ? localPath : url;
        controller = new PlayerController();
        controller.setListener(new PlayerController.Listener() {
            @Override
            public void onPrepared(PlayerController c) {
                dismissProgress();
                // The bar's range is the duration in ms, so its progress can be passed directly to
                // seekTo.
                seekBar.setMax(c.getDuration());
                c.start();
                ((ImageView) playButton).setImageResource(android.R.drawable.ic_media_pause);
                // Removing before posting keeps a single tick loop even if onPrepared runs again
                // after a new open.
                progressHandler.removeCallbacks(tick);
                progressHandler.post(tick);
                controlsShown = false;
                showControls();
            }

            @Override
            public void onCompletion(PlayerController c) {
                ((ImageView) playButton).setImageResource(android.R.drawable.ic_media_play);
                showControls();
            }

            @Override
            public void onError(PlayerController c, String message) {
                dismissProgress();
                Toast.makeText(PlayerActivity.this, "视频播放失败", Toast.LENGTH_SHORT).show();
            }
        });
        // With no source, the loading message is dismissed here and onSurfaceCreated never opens
        // anything, so only the toast remains.
        if (TextUtils.isEmpty(source)) {
            dismissProgress();
            Toast.makeText(this, "视频不存在", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void onSurfaceCreated(SurfaceHolder holder) {
        if (TextUtils.isEmpty(source) || controller == null) {
            return;
        }
        // When the surface is recreated after preparing, only the display is reattached instead of
        // opening the source again, so the position is kept.
        if (controller.isPrepared()) {
            controller.setDisplay(holder);
        } else {
            controller.open(source, holder);
        }
    }

    @Override
    protected void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    protected void onSurfaceDestroyed(SurfaceHolder holder) {
        if (controller != null) {
            // Playback pauses and the display is dropped as the surface goes away; the next
            // onSurfaceCreated reattaches it.
            controller.pause();
            controller.setDisplay(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (controller != null) {
            controller.pause();
            ((ImageView) playButton).setImageResource(android.R.drawable.ic_media_play);
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending tick, so the loop cannot run after the activity is
        // gone.
        progressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPlayClick() {
        // Taps during loading or after an error do nothing.
        if (controller == null || !controller.isPrepared()) {
            return;
        }
        if (controller.isPlaying()) {
            controller.pause();
            ((ImageView) playButton).setImageResource(android.R.drawable.ic_media_play);
        } else {
            controller.start();
            ((ImageView) playButton).setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    @Override
    protected void onRewindClick() {
        if (controller != null) {
            // Jumps before 0 or past the end are clamped by seekTo, e.g. at 4000 ms a rewind asks
            // for -6000 and lands at 0.
            controller.seekTo(controller.getCurrentPosition() - STEP);
        }
    }

    @Override
    protected void onForwardClick() {
        if (controller != null) {
            controller.seekTo(controller.getCurrentPosition() + STEP);
        }
    }

    @Override
    protected void onSeekProgress(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            // While dragging, only the label follows the thumb; the player seeks once, in
            // onSeekStop.
            showTime(progress);
        }
    }

    @Override
    protected void onSeekStart(SeekBar bar) {
        // Any value of 0 or more keeps the tick from moving the thumb during the drag.
        seekTarget = bar.getProgress();
    }

    @Override
    protected void onSeekStop(SeekBar bar) {
        // Cleared before seeking so the tick resumes updating the bar.
        seekTarget = -1;
        if (controller != null) {
            controller.seekTo(bar.getProgress());
        }
    }

    /** A horizontal swipe: a fraction of the screen width seeks by as much of the whole video. */
    @Override
    protected void onSpeedSeek(float percent) {
        if (controller == null || !controller.isPrepared()) {
            return;
        }
        int duration = controller.getDuration();
        // Example: percent 0.25 on a 200000 ms video at 30000 ms gives 30000 + 50000 = 80000;
        // results below 0 or past the duration are clamped to the ends, and a negative percent
        // seeks backwards.
        seekTarget = Math.max(0, Math.min(duration, controller.getCurrentPosition() + (int) (percent * duration)));
        seekBar.setProgress(seekTarget);
        showHint(formatTime(seekTarget) + "/" + formatTime(duration));
    }

    @Override
    protected void onTouchModeEnd(TouchMode mode) {
        // Only a speed swipe commits its target; brightness and volume swipes just clear the state
        // and hide the hint.
        if (mode == TouchMode.SpeedTouch && seekTarget >= 0 && controller != null) {
            controller.seekTo(seekTarget);
        }
        seekTarget = -1;
        hintText.setVisibility(View.GONE);
    }

    @Override
    protected void onBrightnessChanged(int newBrightness, int maxBrightness) {
        showHint("亮度 " + newBrightness + "/" + maxBrightness);
    }

    @Override
    protected void onVolumeChanged(int newVolume, int maxVolume) {
        showHint("音量 " + newVolume + "/" + maxVolume);
    }

    @Override
    protected void onLockClick() {
        locked = !locked;
        screenLocked = locked;
    }

    @Override
    protected void onFullscreenClick() {
        // Toggles between landscape and portrait; any other requested orientation, such as
        // unspecified, switches to landscape.
        setRequestedOrientation(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onNetworkConnected() {
        // The flag is cleared first, so a repeated connect broadcast starts playback only once.
        if (pausedByNetwork && controller != null) {
            pausedByNetwork = false;
            controller.start();
        }
    }

    /** A stream stops when the network goes; a local file plays on. */
    @Override
    protected void onNetworkDisconnected() {
        // Only a stream that is playing is paused and flagged; one already paused is not recorded,
        // so reconnecting will not start it.
        if (controller != null && controller.isPlaying() && !new File(source).isFile()) {
            pausedByNetwork = true;
            controller.pause();
            Toast.makeText(this, "网络已断开", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onHeadsetPlugged() {
    }

    /** Pulling the headset out pauses, so the sound does not go to the speaker. */
    @Override
    protected void onHeadsetUnplugged() {
        if (controller != null && controller.isPlaying()) {
            controller.pause();
            ((ImageView) playButton).setImageResource(android.R.drawable.ic_media_play);
        }
    }

    private void showHint(String text) {
        hintText.setText(text);
        hintText.setVisibility(View.VISIBLE);
    }

    private void showTime(int pos) {
        if (timeText != null && controller != null) {
            // Before preparing, getDuration returns 0, so the total reads "00:00".
            timeText.setText(formatTime(pos) + "/" + formatTime(controller.getDuration()));
        }
    }

    private static String formatTime(int millis) {
        // Minutes do not wrap at 60, e.g. 3725000 ms gives "62:05".
        return String.format(Locale.US, "%02d:%02d", millis / 60000, millis / 1000 % 60);
    }
}

/*
 * Builds a horizontal bar in code: play button, title, seek bar, time text and close button,
 * hidden until show2 is called. init makes a PlayerController, and sound starts in its onPrepared
 * callback after open. While audio plays, the tick runnable polls the position every TICK ms on
 * the main thread and updates the seek bar, the time text and the progress listener; it stops
 * rescheduling itself once playback is not running. The seek bar counts milliseconds, because its
 * max is set to the duration. release drops both the controller and the listener.
 */
package com.dorlavio.szjc.sdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * The reader's audio bar: play/pause, title, progress and close. It plays the local file when it
 * exists, else the URL, and reports the position in whole seconds to its progress listener (which
 * turns the pages along with the audio).
 */
public class AudioPlayerView extends LinearLayout {
    /**
     * 250 ms between polls, so the listener receives each whole second about four times.
     */
    private static final long TICK = 250;

    /**
     * Bound to the main looper so that tick can touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView playButton;
    private final TextView titleView;
    private final SeekBar seekBar;
    private final TextView timeView;
    private PlayerController controller;
    private AudioProgressListener<Integer> progressListener;
    /**
     * True while the user drags the thumb; tick then leaves the seek bar alone, so the thumb does
     * not jump back under the finger.
     */
    private boolean tracking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // There is nothing to poll before prepare or after release; returning here also ends
            // the loop.
            if (controller == null || !controller.isPrepared()) {
                return;
            }
            int pos = controller.getCurrentPosition();
            if (!tracking) {
                seekBar.setProgress(pos);
            }
            showTime(pos, controller.getDuration());
            if (progressListener != null) {
                // Whole seconds by integer division; for example, 2,750 ms reports 2.
                progressListener.onPositionChanged(pos / 1000);
            }
            // Reposts only while playing, so after pause or completion the loop ends and must be
            // posted again.
            if (controller.isPlaying()) {
                handler.postDelayed(this, TICK);
            }
        }
    };

    public AudioPlayerView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(8);
        setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(0xE6, 0x33, 0x33, 0x33));
        bg.setCornerRadius(dp(24));
        setBackground(bg);
        // Clickable, so taps on the bar's background are consumed and do not reach the page below.
        setClickable(true);

        playButton = new ImageView(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setContentDescription("播放");
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        addView(playButton, new LayoutParams(dp(40), dp(40)));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxWidth(dp(120));
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Shows the dragged time only; the real seek waits for onStopTrackingTouch, so
                // dragging does not seek on every step.
                if (fromUser && controller != null) {
                    showTime(progress, controller.getDuration());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
                seekTo(bar.getProgress());
            }
        });
        addView(seekBar, new LayoutParams(dp(160), ViewGroup.LayoutParams.WRAP_CONTENT));

        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(timeView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView close = new ImageView(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setContentDescription("关闭");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
                hide();
            }
        });
        addView(close, new LayoutParams(dp(36), dp(36)));
        // Starts hidden; show2 makes it visible.
        setVisibility(GONE);
    }

    /**
     * Converts dp to whole pixels for the current screen; for example, 8 at density 2.0 gives 16.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a RelativeLayout parent gets the bottom-centre rules; under any other parent the
        // given layout is kept.
        if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            setLayoutParams(lp);
        }
    }

    /** Gets the player ready (it is also made on the first play). */
    public void init() {
        // Makes the controller once; later calls keep the existing controller and its listener.
        if (controller == null) {
            controller = new PlayerController();
            controller.setListener(new PlayerController.Listener() {
                @Override
                public void onPrepared(PlayerController c) {
                    // Sets the bar's range to the duration so progress is in milliseconds, then
                    // starts at once; the tick is removed before it is posted, so only one loop
                    // runs.
                    seekBar.setMax(c.getDuration());
                    c.start();
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                    handler.removeCallbacks(tick);
                    handler.post(tick);
                }

                @Override
                public void onCompletion(PlayerController c) {
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                    handler.removeCallbacks(tick);
                    // Fills the bar to the end, since no tick runs after completion to update it.
                    seekBar.setProgress(seekBar.getMax());
                }

                @Override
                public void onError(PlayerController c, String message) {
                    handler.removeCallbacks(tick);
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                    Toast.makeText(getContext(), "音频播放失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** Shows the bar with a title. */
    public void show2(String title) {
        titleView.setText(title);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** Plays localPath when that file exists, else url. */
    public void play(String localPath, String url) {
        // Drops any earlier listener and releases it, so it stops following audio it was not given
        // for.
        setProgressListener(null);
        start(localPath, url);
    }

    /** As play, and listener follows the progress. */
    public void playWithListener(String localPath, String url, AudioProgressListener<Integer> listener) {
        setProgressListener(listener);
        start(localPath, url);
    }

    private void setProgressListener(AudioProgressListener<Integer> listener) {
        // Releases the old listener only when a different one replaces it; passing the same
        // listener again keeps it live.
        if (progressListener != null && progressListener != listener) {
            progressListener.release();
        }
        progressListener = listener;
    }

    private void start(String localPath, String url) {
        // The local file is used only when the path is non-empty and names an existing regular
        // file; otherwise the URL is used, even if a path was given.
        String source = !TextUtils.isEmpty(localPath) && new File(localPath).isFile() ? localPath : url;
        // With neither source, a toast is shown and whatever was already playing keeps playing.
        if (TextUtils.isEmpty(source)) {
            Toast.makeText(getContext(), "音频不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        init();
        handler.removeCallbacks(tick);
        seekBar.setProgress(0);
        // Opening does not start the sound; onPrepared does, and the tick loop begins there.
        controller.open(source, null);
    }

    private void togglePlay() {
        // Taps before preparation or after release do nothing.
        if (controller == null || !controller.isPrepared()) {
            return;
        }
        if (controller.isPlaying()) {
            pause();
        } else {
            controller.start();
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            handler.post(tick);
        }
    }

    private void seekTo(int millis) {
        if (controller == null || !controller.isPrepared()) {
            return;
        }
        controller.seekTo(millis);
        if (progressListener != null) {
            // The listener gets seconds; for example, a drop at 95,500 ms calls onSeek(95).
            progressListener.onSeek(millis / 1000);
        }
        handler.removeCallbacks(tick);
        // Reposting refreshes the display at once even while paused; the tick then runs once and
        // stops.
        handler.post(tick);
    }

    private void showTime(int pos, int duration) {
        // Minutes and zero-padded seconds; for example, 95,500 of 200,000 ms shows 1:35/3:20, and
        // Locale.US keeps the digits ASCII.
        timeView.setText(String.format(Locale.US, "%d:%02d/%d:%02d", pos / 60000, pos / 1000 % 60, duration / 60000, duration / 1000 % 60));
    }

    public void pause() {
        // Also works before init, where only the icon and the tick are reset.
        if (controller != null) {
            controller.pause();
        }
        handler.removeCallbacks(tick);
        playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    public void stopPlayback() {
        handler.removeCallbacks(tick);
        if (controller != null) {
            controller.stop();
        }
        playButton.setImageResource(android.R.drawable.ic_media_play);
        // Unlike release, keeps the controller for a later play.
        seekBar.setProgress(0);
    }

    public void release() {
        stopPlayback();
        if (controller != null) {
            controller.release();
            // Cleared so the next play builds a new controller through init.
            controller = null;
        }
        setProgressListener(null);
    }
}

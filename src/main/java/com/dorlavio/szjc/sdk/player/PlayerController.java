/*
 * Wraps a single MediaPlayer that open creates on first use and reuses afterwards; open resets it,
 * sets the source and display and prepares asynchronously, and MediaPlayer's callbacks then set
 * the flags and reach the Listener. Every playback call checks prepared first, so before
 * onPrepared and after an error, stop or release they do nothing, and the getters return 0 or
 * false. release drops the MediaPlayer, and a later open builds a new one.
 */
package com.dorlavio.szjc.sdk.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Plays one media file or stream with MediaPlayer and tells its listener when it is prepared,
 * completed or failed.
 */
public class PlayerController {
    private static final String TAG = "PlayerController";

    public interface Listener {
        void onPrepared(PlayerController controller);

        void onCompletion(PlayerController controller);

        void onError(PlayerController controller, String message);
    }

    private MediaPlayer player;
    private Listener listener;
    /**
     * True only from MediaPlayer's onPrepared until the next open, failure, stop or release.
     */
    private boolean prepared;
    /**
     * True from prepareAsync until prepared, and again between the buffering start and end info
     * events.
     */
    private boolean buffering;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts preparing source (a path or a URL), shown on display when it is not null. */
    public void open(String source, SurfaceHolder display) {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    buffering = false;
                    if (listener != null) {
                        listener.onPrepared(PlayerController.this);
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onCompletion(PlayerController.this);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    fail("error " + what + "/" + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        buffering = true;
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        buffering = false;
                    }
                    return false;
                }
            });
        }
        // Cleared before reset so calls made during the new preparation are ignored instead of
        // reaching a player that is not ready.
        prepared = false;
        try {
            // reset puts a reused player back into the idle state, which setDataSource requires.
            player.reset();
            player.setDataSource(source);
            if (display != null) {
                player.setDisplay(display);
            }
            buffering = true;
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + source, e);
            fail(e.getMessage());
        }
    }

    private void fail(String message) {
        prepared = false;
        buffering = false;
        if (listener != null) {
            listener.onError(this, message);
        }
    }

    public void setDisplay(SurfaceHolder display) {
        if (player != null) {
            player.setDisplay(display);
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void start() {
        if (prepared) {
            player.start();
        }
    }

    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public void seekTo(int millis) {
        if (prepared) {
            // With a duration of 200000, a request of 250000 seeks to 200000 and -6000 seeks to 0.
            player.seekTo(Math.max(0, Math.min(millis, getDuration())));
        }
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isBuffering() {
        return buffering;
    }

    public void stop() {
        if (prepared) {
            player.stop();
        }
        // A stopped player has to be prepared again, which only open does, so prepared is cleared
        // even when nothing was playing.
        prepared = false;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        buffering = false;
    }
}

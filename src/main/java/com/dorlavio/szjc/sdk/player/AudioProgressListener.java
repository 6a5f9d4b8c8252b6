/*
 * Callback contract an audio player drives with position updates, seek requests and a final
 * release call.
 */
package com.dorlavio.szjc.sdk.player;

/**
 * Follows an audio player's progress (positions in T, whole seconds for the audio player).
 */
public interface AudioProgressListener<T> {
    void onPositionChanged(int position);

    void onSeek(int position);

    void release();
}

/*
 * Callback contract for playback errors, end of playback, and playing-state changes.
 */
package com.zalvobex.evaluatesdk.media;

import java.io.File;

public interface PlayCallback {
    void playError(int playErr);
    void playError();
    File playEnd(File wavFile);
    void onPlayStatus(boolean mIsPlaying);
}

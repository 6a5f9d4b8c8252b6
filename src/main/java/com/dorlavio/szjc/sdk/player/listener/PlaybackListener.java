/*
 * Callback used to query whether something is playing and to seek, pause, resume or release it.
 */
package com.dorlavio.szjc.sdk.player.listener;

public interface PlaybackListener {
	public boolean isPlaying();
	public boolean onSeek(int where);
	public void onPause();
	public void onResume();
	public void onRelease();
}

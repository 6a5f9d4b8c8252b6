/*
 * Declares playback controls: start, pause, stop and restart playback.
 */
package com.zalvobex.evaluatesdk.media;

public interface PlayerInterface {

	void playStart();
	void playPause();
	void playStop();
	void playRe();//重新播放


}

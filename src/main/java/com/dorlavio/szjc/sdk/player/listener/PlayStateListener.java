/*
 * Callback for requests to move to the previous or the next item.
 */
package com.dorlavio.szjc.sdk.player.listener;

public interface PlayStateListener {
	void onPrevious();
	void onNext();
}

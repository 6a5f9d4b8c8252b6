/*
 * Base callback for one download in which every method is empty, so a subclass overrides only what
 * it needs. DownloadTaskHolder fires each event under all of its names in turn, for example
 * onComplete then onSuccess, or onError then onFailure. A subclass that overrides both names of
 * one event therefore receives that event twice.
 */
package com.velvalix.frame.download.listener;

import java.io.File;

/**
 * What happens to one download. Every event is reported under each of the names the callers
 * use (start, progress in bytes and in percent, success/complete, error/failure, pause, retry);
 * a listener overrides the ones it needs.
 */
public abstract class DownloadListener {
    public void onStart() {
    }

    /** Bytes so far, bytes in all (0 if unknown), percent done. */
    public void onStart(long current, long total, float percent) {
    }

    /** Bytes so far, bytes in all, bytes per second. */
    public void onProgress(long current, long total, float speed) {
    }

    /** Bytes so far, bytes in all, percent done, speed as text (e.g. "1.2 MB/s"). */
    public void onProgress(long current, long total, float percent, String speed) {
    }

    /**
     * Receives the same numbers and speed text as the four-argument onProgress, and is called
     * right after it.
     */
    public void onFileProgress(long current, long total, float percent, String speed) {
    }

    /** The download restarts from the beginning; msg tells why. */
    public void onRetry(long current, long total, float speed, String msg) {
    }

    public void onComplete(File file) {
    }

    public void onSuccess(File file) {
    }

    /** The download was stopped before its end (paused or cancelled). */
    public void onPause() {
    }

    public void onError(String msg) {
    }

    public void onFailure(String msg) {
    }
}

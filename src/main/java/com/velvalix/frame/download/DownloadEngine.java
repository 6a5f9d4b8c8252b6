/*
 * Singleton facade over DownloadManager that keeps each task's listener so pause can notify it.
 * addTask may rebuild the data before passing it on, pause cancels in the manager and then calls
 * the listener's onPause, resume and cancel forward to the manager, and releaseTask drops both the
 * manager's entry and the stored listener.
 */
package com.velvalix.frame.download;

import android.content.Context;

import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.download.listener.DownloadListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource downloads keyed by the data's url field, run by the DownloadManager. The file is
 * fetched from the data's name (its address) into savePath as md5 (the file name, or the
 * server's name when null); when a filePath is set (a .ppub package), it is fetched from filePath
 * and saved under name. pause keeps the task so resume can restart it; cancel drops it.
 */
public class DownloadEngine {
    private static DownloadEngine instance;
    private final DownloadManager manager;
    private final Map<String, DownloadListener> listeners = new HashMap<>();

    private DownloadEngine(Context context) {
        // Only the first context passed to getInstance reaches the manager.
        manager = DownloadManager.getInstance(context);
    }

    public static synchronized DownloadEngine getInstance(Context context) {
        if (instance == null) instance = new DownloadEngine(context);
        return instance;
    }

    public void addTask(DownloadData data, DownloadListener listener) {
        DownloadData task = data;
        if (data.getFilePath() != null) {
            String name = data.getName();
            // A leading slash is stripped from the name: "/book.ppub" becomes "book.ppub".
            task = new DownloadData(data.getFilePath(), data.getSavePath(), name.startsWith("/") ? name.substring(1) : name);
            // The caller's url is carried over so the task keeps the same key.
            task.setUrl(data.getUrl());
        }
        synchronized (listeners) {
            // Listeners are keyed by url, or by name when url is null or empty; pause and
            // releaseTask look them up by that key.
            listeners.put(android.text.TextUtils.isEmpty(task.getUrl()) ? task.getName() : task.getUrl(), listener);
        }
        manager.addTask(task, listener);
    }

    public void pause(String key) {
        // The manager stops the task before the listener is told, so onPause follows the stop.
        manager.cancelTask(key);
        DownloadListener listener;
        synchronized (listeners) {
            listener = listeners.get(key);
        }
        if (listener != null) listener.onPause();
    }

    public void resume(String key) {
        manager.resumeTask(key);
    }

    public void cancel(String key) {
        // Deletes the task and then drops the stored listener, so no later pause reaches it.
        manager.deleteTask(key, true);
        releaseTask(key);
    }

    public void releaseTask(String key) {
        manager.releaseTask(key);
        synchronized (listeners) {
            listeners.remove(key);
        }
    }
}

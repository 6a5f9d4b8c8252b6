/*
 * Keeps one process-wide instance, made on the first getInstance call. addTask records the task
 * under its book id inside a lock and hands it to the named pool outside the lock, so a duplicate
 * is dropped without ever running; enqueue, startTask and startDownload all do the same.
 * notifyFinished removes the entry, after which a new task for that book is accepted again.
 */
package com.dorlavio.szjc.sdk.download;

import com.velvalix.frame.thread.ThreadPoolManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs the BookDownloadTasks (permission check, book details, then DownloadManager.enqueue) one at
 * a time on a worker thread, keyed by book id: while a book's task is queued or running, another
 * task for it is dropped. A task reports its end through notifyFinished.
 */
public class DownloadManager2 {
    private static DownloadManager2 instance;
    /**
     * Every access locks this map's own monitor; it holds queued and running tasks alike.
     */
    private final Map<String, BookDownloadTask> tasks = new HashMap<>();

    public static synchronized DownloadManager2 getInstance() {
        if (instance == null) {
            instance = new DownloadManager2();
        }
        return instance;
    }

    private DownloadManager2() {
    }

    public void addTask(String bookId, BookDownloadTask task) {
        synchronized (tasks) {
            // Returns silently: the caller gets no sign that its task was ignored, and that task
            // object never runs.
            if (tasks.containsKey(bookId)) return;
            tasks.put(bookId, task);
        }
        ThreadPoolManager.getNamedPool("BookDownloadTask").execute(task);
    }

    public void enqueue(String bookId, BookDownloadTask task) {
        addTask(bookId, task);
    }

    public void startTask(String bookId, BookDownloadTask task) {
        addTask(bookId, task);
    }

    public void startDownload(String bookId, BookDownloadTask task) {
        addTask(bookId, task);
    }

    /**
     * A task reports the id it resolved (BookDownloadTask.getBookId), which the book detail may
     * have changed from the key it was added under; either way its entry goes.
     */
    public void notifyFinished(String bookId) {
        synchronized (tasks) {
            Iterator<Map.Entry<String, BookDownloadTask>> it = tasks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, BookDownloadTask> e = it.next();
                if (e.getKey().equals(bookId) || bookId.equals(e.getValue().getBookId())) it.remove();
            }
        }
    }
}

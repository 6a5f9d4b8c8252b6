/*
 * Lazy singleton that posts Runnables either to the main thread, through a Handler on the main
 * looper, or to one background HandlerThread named "synThread". The background thread is created
 * on first use and recreated together with its Handler if it has died. post is an alias for
 * runOnMainThread.
 */
package com.velvalix.frame.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHelper {

    private Handler mainHandler;
    private volatile HandlerThread workThread;
    private volatile Handler workHandler;
    private static ThreadHelper instance;

    public static ThreadHelper getInstance() {
        if (instance == null) {
            synchronized (ThreadHelper.class) {
                if (instance == null) {
                    instance = new ThreadHelper();
                }
            }
        }
        return instance;
    }

    private ThreadHelper() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void startWorkThread() {
        synchronized (this) {
            // Rechecks under the lock, so two callers racing past ensureWorkThread create only one
            // thread.
            if (workThread == null || !workThread.isAlive()) {
                HandlerThread thread = new HandlerThread("synThread");
                thread.start();
                // workHandler is written before workThread, and both are volatile, so a caller
                // that sees the new live thread also sees its handler.
                workHandler = new Handler(thread.getLooper());
                workThread = thread;
            }
        }
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * 在主线程运行Runnable
     *
     * @param runnable 对象
     */
    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void post(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public void runOnWorkThread(Runnable runnable) {
        ensureWorkThread();
        workHandler.post(runnable);
    }

    /**
     * 在主线程延迟运行Runnable
     *
     * @param runnable 对象
     */
    public void runOnMainThreadDelayed(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    private void ensureWorkThread() {
        // Unlocked fast path; startWorkThread repeats the check under the lock.
        if (workThread == null || !workThread.isAlive()) {
            startWorkThread();
        }
    }
}

/*
 * Adapts OkDownload's per-task callbacks to this app's DownloadListener and copies progress and
 * completion into a DownloadData. connected sets the byte baseline and the total. Each progress
 * call turns the offset difference into a speed and a percent. taskEnd maps the end cause to
 * complete, pause, silence or error. release stops only the listener calls, so DownloadData keeps
 * being updated afterwards.
 */
package com.velvalix.frame.download.listener;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.velvalix.frame.download.data.DownloadData;

/**
 * Carries the events of one OkDownload task to its DownloadListener and keeps the task's
 * DownloadData up to date. After release() nothing more is passed on. A task refused because the
 * same download is already running reports nothing: the running one does.
 */
public class DownloadTaskHolder extends DownloadListener1 {
    private final DownloadData data;
    /**
     * Volatile so that a release on another thread is seen here; each callback reads it once into
     * a local, so it cannot turn null between the check and the calls.
     */
    private volatile DownloadListener listener;
    private final SpeedCalculator speed = new SpeedCalculator();
    /**
     * Offset at the previous callback; progress feeds the difference to the speed calculator.
     */
    private long lastOffset;
    /**
     * Last total length from connected; retry reports it because its own callback carries none.
     */
    private long total;

    public DownloadTaskHolder(DownloadData data, DownloadListener listener) {
        this.data = data;
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }

    @Override
    public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
        DownloadListener l = listener;
        if (l == null) return;
        l.onStart();
        l.onStart(0, model.getTotalLength(), 0f);
    }

    @Override
    public void retry(DownloadTask task, ResumeFailedCause cause) {
        DownloadListener l = listener;
        if (l != null) l.onRetry(0, total, 0f, cause.name());
    }

    @Override
    public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
        lastOffset = currentOffset;
        total = totalLength;
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, long totalLength) {
        speed.downloading(currentOffset - lastOffset);
        lastOffset = currentOffset;
        // For example, 512 of 2048 bytes gives 25.0; an unknown length of 0 or less stays at 0
        // instead of dividing by zero.
        float percent = totalLength > 0 ? currentOffset * 100f / totalLength : 0f;
        data.setProgress(percent);
        DownloadListener l = listener;
        if (l == null) return;
        long bps = speed.getInstantBytesPerSecondAndFlush();
        // For example, 1572864 bytes per second becomes 1.5 MB/s, 2048 becomes 2.0 KB/s, and
        // anything under 1024 is shown in plain bytes.
        String text = bps >= 1024 * 1024 ? String.format("%.1f MB/s", bps / 1048576f)
                : bps >= 1024 ? String.format("%.1f KB/s", bps / 1024f) : bps + " B/s";
        l.onProgress(currentOffset, totalLength, (float) bps);
        l.onProgress(currentOffset, totalLength, percent, text);
        l.onFileProgress(currentOffset, totalLength, percent, text);
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, Listener1Assist.Listener1Model model) {
        DownloadListener l = listener;
        // Completion is recorded before the null check, so the data is right even for a released
        // holder.
        if (cause == EndCause.COMPLETED) {
            data.setCompleted(true);
            data.setProgress(100f);
        }
        if (l == null) return;
        if (cause == EndCause.COMPLETED) {
            l.onComplete(task.getFile());
            l.onSuccess(task.getFile());
        } else if (cause == EndCause.CANCELED) {
            l.onPause();
        } else if (cause == EndCause.SAME_TASK_BUSY || cause == EndCause.FILE_BUSY) {
            // the same download is already running; its own events reach the listener
        } else {
            // The real exception's text is preferred; without one, the cause's name is used.
            String msg = realCause != null ? realCause.toString() : cause.name();
            l.onError(msg);
            l.onFailure(msg);
        }
    }
}

/*
 * Monitor for every OkDownload task that writes one debug line per lifecycle step under a shared
 * tag. It logs the start, a resume from a breakpoint with its saved offset, a restart from the
 * beginning with its reason, and the end with its cause.
 */
package com.velvalix.frame.download.task;

import com.liulishuo.okdownload.DownloadMonitor;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.velvalix.frame.utils.log.Logger;

/** The downloader's monitor: logs how every task starts, resumes and ends. */
public class DownloadComponent implements DownloadMonitor {
    private static final String TAG = "PepDownload";

    @Override
    public void taskStart(DownloadTask task) {
        Logger.debug(TAG, "start " + task.getUrl());
    }

    @Override
    public void taskDownloadFromBreakpoint(DownloadTask task, BreakpointInfo info) {
        Logger.debug(TAG, "resume " + task.getUrl() + " at " + info.getTotalOffset());
    }

    @Override
    public void taskDownloadFromBeginning(DownloadTask task, BreakpointInfo info, ResumeFailedCause cause) {
        Logger.debug(TAG, "from beginning " + task.getUrl() + " (" + cause + ")");
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
        // The underlying exception is appended only when there is one, so a normal end logs just
        // the url and the cause.
        Logger.debug(TAG, "end " + task.getUrl() + " " + cause + (realCause != null ? " " + realCause : ""));
    }
}

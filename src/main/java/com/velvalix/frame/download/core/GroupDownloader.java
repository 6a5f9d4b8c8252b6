/*
 * Sequential downloader for one group. start and proceed both run on a shared cached thread pool;
 * next walks the items by a shared index, asking the listener before each one, download streams
 * one item to disk, and report turns byte counts into item and group progress. The index, the
 * running byte total and the current call are shared between the worker and abort, which sets the
 * flag and cancels the request in flight.
 */
package com.velvalix.frame.download.core;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the items of a group one after another on a background thread. Before each item the
 * listener's beforeDownload may hold it (return true) until proceed(item) or abort() is called.
 * An item is written to "name.tmp" and renamed when whole, so a failed item leaves no file; its
 * failure is reported with onError(itemId, msg) and the group goes on. After the last item
 * onComplete(groupId) follows. abort() stops the group without onComplete.
 */
public class GroupDownloader {
    /**
     * Shared by all instances so connections and threads are reused; a read timeout of 30 s fails
     * an item that sends no data for that long.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final DownloadGroup group;
    private final Listener listener;
    /**
     * Index of the next item to take; it is advanced before the item is downloaded, so during a
     * download it is one past that item.
     */
    private int index;
    /**
     * Bytes of items finished so far, added to the current item's count for overall progress.
     */
    private long doneBytes;
    private volatile boolean aborted;
    /**
     * The request in flight, kept so abort can cancel it from another thread.
     */
    private volatile Call call;

    public GroupDownloader(DownloadGroup group, Listener listener) {
        this.group = group;
        this.listener = listener;
    }

    public void start() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                next();
            }
        });
    }

    /** Lets an item that beforeDownload held go on. */
    public void proceed(final DownloadItem item) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(item);
                // After the held item, next resumes from the shared index, so the rest of the
                // group continues.
                next();
            }
        });
    }

    public void abort() {
        aborted = true;
        Call c = call;
        // Cancelling the call makes the worker's blocking read fail, which download catches; the
        // aborted flag keeps that failure out of onError.
        if (c != null) c.cancel();
    }

    private void next() {
        List<DownloadItem> items = group.getItems();
        while (!aborted) {
            DownloadItem item;
            synchronized (this) {
                // The index is checked and advanced under the lock, so two workers never take the
                // same item.
                if (index >= items.size()) break;
                item = items.get(index++);
            }
            // A held item returns without onComplete; proceed later downloads it and calls next
            // again.
            if (listener.beforeDownload(item, this)) return;
            download(item);
        }
        // An abort, even mid-group, skips onComplete; items that only failed with onError still
        // lead to it.
        if (!aborted) listener.onComplete(group.getId());
    }

    private void download(DownloadItem item) {
        if (aborted) return;
        File dir = new File(item.getDir());
        // The mkdirs result is ignored; a missing folder shows up as a failure opening the temp
        // file.
        dir.mkdirs();
        File target = new File(dir, item.getName());
        File tmp = new File(dir, item.getName() + ".tmp");
        long started = System.currentTimeMillis();
        try {
            call = client.newCall(new Request.Builder().url(item.getUrl()).build());
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) throw new java.io.IOException("HTTP " + response.code());
                // contentLength is -1 when the server sends no length; report then gives 0 as the
                // item percent.
                long total = response.body().contentLength();
                long read = 0;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        read += n;
                        report(item, read, total, started);
                    }
                }
                // Counted only once the item's stream has been read to the end.
                doneBytes += read;
            }
            // Deleting first lets renameTo succeed where it refuses to replace an existing file.
            if (target.exists()) target.delete();
            if (!tmp.renameTo(target)) throw new java.io.IOException("cannot write " + target);
        } catch (Exception e) {
            // Any failure, a cancelled call included, removes the partial temp file so no half
            // file stays behind.
            tmp.delete();
            if (!aborted) listener.onError(item.getId(), e.toString());
        }
    }

    private void report(DownloadItem item, long read, long total, long started) {
        // For example, 512 of 2048 bytes gives 25.
        float itemPercent = total > 0 ? read * 100f / total : 0f;
        listener.onBytesProgress(item.getId(), read, total, itemPercent);
        long all = group.getTotalSize();
        // With a known total: doneBytes 3000, read 1000, total 8000 gives 50, capped at 100.
        // Without one: the third of 4 items (index 3) at 50% gives (2 + 0.5) * 100 / 4 = 62.5.
        float percent = all > 0 ? Math.min(100f, (doneBytes + read) * 100f / all)
                : (index - 1 + itemPercent / 100f) * 100f / Math.max(1, group.getItems().size());
        // At least 1 ms avoids dividing by zero on the first chunk.
        long ms = Math.max(1, System.currentTimeMillis() - started);
        long bps = read * 1000 / ms;
        // For example, 1572864 B/s shows as 1.5 MB/s and 2048 B/s as 2.0 KB/s.
        String speed = bps >= 1024 * 1024 ? String.format("%.1f MB/s", bps / 1048576f)
                : bps >= 1024 ? String.format("%.1f KB/s", bps / 1024f) : bps + " B/s";
        listener.onProgress(group.getId(), percent, speed);
    }

    /**
     * Callbacks run on the download thread, not the main thread; all are no-ops by default, and
     * the default beforeDownload lets every item go ahead.
     */
    public abstract static class Listener {
        /** True holds the item until proceed(item) or abort() is called. */
        public boolean beforeDownload(DownloadItem item, GroupDownloader controller) {
            return false;
        }

        /** Overall percent of the group and the current speed. */
        public void onProgress(String groupId, float percent, String speed) {
        }

        public void onBytesProgress(String itemId, long completed, long total, float percent) {
        }

        public void onError(String itemId, String msg) {
        }

        public void onComplete(String groupId) {
        }
    }
}

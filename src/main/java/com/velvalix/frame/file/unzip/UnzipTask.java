/*
 * Wraps one unpack job so that a thread or executor can run it; every result arrives through the
 * listener.
 */
package com.velvalix.frame.file.unzip;

import com.velvalix.frame.file.zip.ZipUtil;

/** Unpacks the archive at zipPath into destDir; overwrite replaces files that already exist. */
public class UnzipTask implements Runnable {
    private final String name;
    private final String zipPath;
    private final String destDir;
    private final boolean overwrite;
    private final UnzipListener listener;

    public UnzipTask(String name, String zipPath, String destDir, boolean overwrite, UnzipListener listener) {
        this.name = name;
        this.zipPath = zipPath;
        this.destDir = destDir;
        this.overwrite = overwrite;
        this.listener = listener;
    }

    /**
     * The same name the listener receives in each of its callbacks.
     */
    public String getName() {
        return name;
    }

    @Override
    public void run() {
        // The boolean result is dropped, so errors, cancels and completion are seen only through
        // the listener.
        ZipUtil.unzip(name, zipPath, destDir, overwrite, listener);
    }
}

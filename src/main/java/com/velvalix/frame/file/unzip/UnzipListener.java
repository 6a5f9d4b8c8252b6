/*
 * Callback base for unpacking whose hooks all default to carrying on: nothing is canceled, nothing
 * is skipped, and conflicts are left to the overwrite flag.
 */
package com.velvalix.frame.file.unzip;

/**
 * What happens while an archive is unpacked (name = the task's name). For every entry, in this
 * order: isCanceled true stops the whole task (onError(name, "canceled")); shouldSkip true leaves
 * the entry out; when its file already exists, onConflict true keeps the existing file. The end
 * is reported as onComplete, onSuccess and onFinish.
 */
public abstract class UnzipListener {
    public void onStart(String name) {
    }

    /** Percent of the entries done. */
    public void onProgress(String name, int percent) {
    }

    public void onError(String name, String error) {
    }

    public void onComplete(String name) {
    }

    public void onSuccess(String name) {
    }

    public void onFinish(String name) {
    }

    /**
     * targetPath is the entry's canonical destination path, as ZipUtil computes it.
     */
    public boolean isCanceled(String name, String targetPath, String entryName) {
        return false;
    }

    public boolean shouldSkip(String name, String targetPath, String entryName) {
        return false;
    }

    /**
     * Takes entryName before targetPath, the opposite order from isCanceled and shouldSkip.
     */
    public boolean onConflict(String name, String entryName, String targetPath) {
        return false;
    }
}

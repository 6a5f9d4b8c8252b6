/*
 * Singleton that forwards each archive task, with its key, to the shared UnzipManager; it keeps no
 * queue or state of its own.
 */
package com.velvalix.frame.archive;

import com.velvalix.frame.file.unzip.UnzipTask;
import com.velvalix.frame.unzip.UnzipManager;

/** Book archives go to the UnzipManager's queue, so isUnzipping sees them. */
public class ArchiveManager {
    private static final ArchiveManager instance = new ArchiveManager();

    public static ArchiveManager getInstance() {
        return instance;
    }

    public void submit(String key, UnzipTask task) {
        UnzipManager.getInstance().addTask(key, task);
    }
}

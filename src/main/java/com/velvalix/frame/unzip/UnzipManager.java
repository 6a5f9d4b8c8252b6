/*
 * Runs unzip tasks strictly one after another on a single background thread and tracks which keys
 * are queued or running. addTask reserves the key under the set's lock before queueing. A second
 * call with the same key is dropped until the first task has ended.
 */
package com.velvalix.frame.unzip;

import com.velvalix.frame.file.unzip.UnzipTask;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unpacks archives one at a time on its own thread. A key stays "unzipping" from addTask until its
 * task has ended; a key already queued or running is not added twice.
 */
public class UnzipManager {
    private static final UnzipManager instance = new UnzipManager();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<String> keys = new HashSet<>();

    public static UnzipManager getInstance() {
        return instance;
    }

    public void addTask(final String key, final UnzipTask task) {
        synchronized (keys) {
            // Set.add returns false when the key is already present, which is the whole duplicate
            // check.
            if (!keys.add(key)) return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (keys) {
                        keys.remove(key);
                    }
                }
            }
        });
    }

    public boolean isUnzipping(String key) {
        synchronized (keys) {
            // Reads under the same lock as addTask and the task's cleanup, so the answer reflects
            // the latest add or remove.
            return keys.contains(key);
        }
    }
}

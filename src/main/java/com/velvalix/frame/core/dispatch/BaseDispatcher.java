/*
 * Registry of keyed tasks, guarded by the map's own lock, that hands each new task to the
 * subclass's dispatchEvent.
 */
package com.velvalix.frame.core.dispatch;

import com.velvalix.frame.download.core.QueueTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs keyed tasks: a task added under a key is dispatched at once (dispatchEvent) and stays
 * registered until removed; a key already registered is not dispatched again. cancelTask also
 * cancels the task.
 */
public abstract class BaseDispatcher<T extends QueueTask> {
    private final Map<String, T> tasks = new HashMap<>();

    public abstract void dispatchEvent(T task);

    public void addTask(String key, T task) {
        synchronized (tasks) {
            // A duplicate key returns here, so the second task is neither stored nor dispatched.
            if (tasks.containsKey(key)) return;
            tasks.put(key, task);
        }
        // Dispatch runs outside the lock, so a slow dispatchEvent does not hold up other callers.
        dispatchEvent(task);
    }

    public void registerTask(String key, T task) {
        addTask(key, task);
    }

    public void dispatchEvent(String key, T task) {
        addTask(key, task);
    }

    public void removeTask(String key) {
        synchronized (tasks) {
            // Only unregisters; the task is not cancelled and may keep running.
            tasks.remove(key);
        }
    }

    public void cancelTask(String key) {
        T task;
        synchronized (tasks) {
            task = tasks.remove(key);
        }
        // Cancellation runs outside the lock; an unknown key does nothing.
        if (task != null) task.cancel();
    }
}

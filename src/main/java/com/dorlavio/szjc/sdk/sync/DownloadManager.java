/*
 * Serializes sync sessions per sync key through a map: a key's presence means one of its sessions
 * is running, and its list holds the sessions waiting. Every started session must end with
 * onSyncFinished for its key, or the sessions queued behind it never start.
 */
package com.dorlavio.szjc.sdk.sync;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Runs sync sessions: one session per sync key (book) at a time; a session submitted while
 * another of its key runs waits and starts when that one reports onSyncFinished.
 */
public class DownloadManager {
    private static DownloadManager instance;
    private final Map<String, LinkedList<SyncSession>> running = new HashMap<>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
    }

    public void submit(SyncSession session) {
        synchronized (running) {
            LinkedList<SyncSession> queue = running.get(session.getSyncKey());
            if (queue != null) {
                queue.add(session);
                return;
            }
            running.put(session.getSyncKey(), new LinkedList<SyncSession>());
        }
        // start runs outside the lock, so other threads that submit or finish are not blocked
        // while the session starts.
        session.start();
    }

    public void enqueue(SyncSession session) {
        submit(session);
    }

    /** The session of this key is done: the next one waiting for the key starts. */
    public void onSyncFinished(String syncKey) {
        SyncSession next;
        synchronized (running) {
            LinkedList<SyncSession> queue = running.get(syncKey);
            // An unknown key, or one whose sessions have all finished, is ignored.
            if (queue == null) return;
            next = queue.poll();
            // Example: A starts for key b and B is queued. A finishing starts B and keeps b; B
            // finishing polls null and removes b, so the next submit starts at once.
            if (next == null) running.remove(syncKey);
        }
        if (next != null) next.start();
    }
}

/*
 * A first-in first-out list whose methods all lock on the queue itself, so several threads can
 * enqueue and dequeue; each call is atomic on its own, but a sequence of calls is not.
 */
package com.dorlavio.szjc.sdk.read.utils;

import java.util.LinkedList;

/**
 * First-in first-out queue of page renders (RenderPageBean), shared by the render thread.
 */
public class PageQueue {
    private final LinkedList<Object> items = new LinkedList<>();

    public synchronized void enqueue(Object item) {
        items.addLast(item);
    }

    /** The oldest item, or null when empty. */
    public synchronized Object dequeue() {
        // Example: after enqueue A then B, dequeue gives A, then B, then null. An isEmpty check
        // followed by dequeue takes the lock twice, so a null from dequeue is the reliable sign
        // that the queue is empty.
        return items.isEmpty() ? null : items.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized void clear() {
        items.clear();
    }
}

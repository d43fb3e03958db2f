package net.vallara.ads.common.task;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs requests in the order they were enqueued, at most maxConcurrent at a time. A request that
 * does the same work as one already queued is dropped.
 */
public class RequestQueue {

    private final List<QueueRequest> waiting = new ArrayList<>();
    private final List<QueueRequest> running = new ArrayList<>();
    private final int maxConcurrent;

    public RequestQueue(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public void enqueue(QueueRequest request) {
        synchronized (this) {
            // Duplicates are looked for among running and waiting requests; a dropped request
            // never gets a queue and never hears an outcome.
            for (QueueRequest queued : getRequests(null)) {
                if (queued.isSameRequest(request)) {
                    return;
                }
            }
            request.queue = this;
            waiting.add(request);
        }
        // Operations start outside the lock, so their start code never runs while holding the
        // queue's monitor.
        startNext();
    }

    /**
     * Cancels and removes every request with the tag.
     */
    public void cancel(String tag) {
        List<QueueRequest> cancelled = new ArrayList<>();
        synchronized (this) {
            // A null tag cancels every request.
            for (QueueRequest request : getRequests(tag)) {
                waiting.remove(request);
                running.remove(request);
                cancelled.add(request);
            }
        }
        for (QueueRequest request : cancelled) {
            // The request is already off both lists, and a cancelled operation reports nothing, so
            // no callback reaches the request.
            request.operation.cancel();
        }
        startNext();
    }

    /**
     * The running and waiting requests with the tag (all of them for a null tag).
     */
    public synchronized List<QueueRequest> getRequests(String tag) {
        List<QueueRequest> requests = new ArrayList<>();
        // Running requests come first, then waiting ones, each in queue order.
        for (QueueRequest request : running) {
            if (tag == null || TextUtils.equals(tag, request.tag)) {
                requests.add(request);
            }
        }
        for (QueueRequest request : waiting) {
            if (tag == null || TextUtils.equals(tag, request.tag)) {
                requests.add(request);
            }
        }
        return requests;
    }

    void onFinished(QueueRequest request) {
        synchronized (this) {
            running.remove(request);
        }
        startNext();
    }

    private void startNext() {
        QueueRequest next;
        synchronized (this) {
            // A maxConcurrent of 0 or less never starts anything.
            if (running.size() >= maxConcurrent || waiting.isEmpty()) {
                return;
            }
            next = waiting.remove(0);
            // Added to running before start, so an operation that finishes inside start finds
            // itself in the list and frees its slot.
            running.add(next);
        }
        next.operation.start();
        // Each call starts one request; the recursion fills the remaining slots and stops once
        // they are full or nothing waits.
        startNext();
    }
}

package net.vallara.ads.common.task;

import net.vallara.error.AcbError;

/**
 * A request run by a RequestQueue: its operation does the work, and onCompleted or onError tells
 * the outcome. tag groups requests for RequestQueue.getRequests and cancel.
 */
public class QueueRequest {

    protected final Operation operation;
    public String tag;
    RequestQueue queue;

    public QueueRequest(Operation operation) {
        this.operation = operation;
        // Links the operation back, so its notify calls reach finish; an operation serves one
        // request only.
        operation.request = this;
    }

    final void finish(AcbError error) {
        if (queue != null) {
            // The queue frees the slot and starts the next request before onCompleted or onError
            // runs.
            queue.onFinished(this);
        }
        if (error == null) {
            onCompleted();
        } else {
            onError(error);
        }
    }

    public void onError(AcbError error) {
    }

    public void onCompleted() {
    }

    /**
     * Whether the request does the same work as another; the queue does not take a second one.
     */
    public boolean isSameRequest(QueueRequest request) {
        // By default only the same object counts as the same request.
        return this == request;
    }
}

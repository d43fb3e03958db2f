package net.vallara.ads.common.task;

import net.vallara.error.AcbError;

/**
 * Asynchronous work of a QueueRequest. It reports its end once, through notifySuccess or
 * notifyFailure; after cancel it reports nothing.
 */
public abstract class Operation {

    QueueRequest request;
    private boolean finished;

    public abstract void start();

    public void cancel() {
        // Marks the operation finished, so any later notify call is dropped and the request hears
        // of neither outcome.
        finished = true;
    }

    protected final void notifySuccess() {
        // The flag stops a second report from finishing the request twice.
        if (!finished) {
            finished = true;
            request.finish(null);
        }
    }

    protected final void notifyFailure(AcbError error) {
        if (!finished) {
            finished = true;
            request.finish(error);
        }
    }
}

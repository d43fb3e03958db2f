package net.vallara.ads.common.task;

import net.vallara.error.AcbError;

/**
 * One unit of asynchronous work run by a TaskWrapper in a TaskQueue. A task reports its end once
 * through onFinish or onSuccess; a report after it finished or was cancelled is dropped.
 */
public abstract class Task {

    private TaskState state = TaskState.WAITING;
    TaskWrapper wrapper;

    public abstract void onStart();

    final void start() {
        state = TaskState.RUNNING;
        onStart();
    }

    public void cancel() {
        // Cancel only marks the task finished, so a later onFinish is dropped and the wrapper
        // never hands it back to its queue.
        state = TaskState.FINISHED;
    }

    public final TaskState getState() {
        return state;
    }

    protected final void onFinish(AcbError error) {
        // A second report, or one after cancel, ends here.
        if (state == TaskState.FINISHED) {
            return;
        }
        state = TaskState.FINISHED;
        // A task without a wrapper still finishes, but nobody is told.
        if (wrapper != null) {
            wrapper.onFinish(error);
        }
    }

    protected final void onSuccess() {
        onFinish(null);
    }
}

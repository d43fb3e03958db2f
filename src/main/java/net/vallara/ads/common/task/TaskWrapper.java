package net.vallara.ads.common.task;

import net.vallara.error.AcbError;

/**
 * Schedules a Task in a TaskQueue: the queue starts it through onStart, and onFinish hands the
 * finished task back to the queue. A null error means success.
 */
public class TaskWrapper {

    private final Task task;
    TaskQueue queue;

    public TaskWrapper(Task task) {
        this.task = task;
        // The task reports through this wrapper; wrapping it again moves its reports to the new
        // wrapper.
        task.wrapper = this;
    }

    public final Task getTask() {
        return task;
    }

    public void onStart() {
        task.start();
    }

    public void onFinish(AcbError error) {
        // A wrapper never enqueued drops the report. The error is not looked at here; a subclass
        // can act on it.
        if (queue != null) {
            queue.add(this);
        }
    }

    public void cancel() {
        task.cancel();
    }
}

/*
 * Runs one group's tasks as a TaskQueue with a concurrency limit and tells a FinishListener when
 * the group ends, either because no task is running or because the group timeout fired and
 * cancelled the rest.
 */
package net.vallara.ads.load.strategy;

import net.vallara.ads.common.task.DelayTimer;
import net.vallara.ads.common.task.TaskQueue;
import net.vallara.ads.common.task.TaskWrapper;

public final class TaskDispatcher extends TaskQueue {

    public interface FinishListener {
        void onFinished();
    }

    private FinishListener finishListener;
    private DelayTimer timer;

    public TaskDispatcher(int maxConcurrent) {
        super(maxConcurrent, false);
    }

    void notifyFinished() {
        if (timer != null) {
            timer.cancel();
        }
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }

    /**
     * A timeout above 0 cancels the queue and reports finish after that many milliseconds, exactly
     * 0 does both at once, and a negative value, such as the -1 getGroupTimeout gives for an
     * appended group, sets no limit.
     */
    public final void start(long groupTimeoutTime, FinishListener listener) {
        finishListener = listener;

        if (timer != null) {
            timer.cancel();
        }
        if (getRunningCount() == 0) {
            // start the next dispatcher immediately.
            notifyFinished();
            return;
        }
        if (groupTimeoutTime > 0) {
            timer = new DelayTimer();
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    cancel();
                    notifyFinished();
                }
            }, groupTimeoutTime);
        } else if (groupTimeoutTime == 0) {
            cancel();
            notifyFinished();
        }
        run();
    }

    @Override
    public final void add(TaskWrapper task) {
        super.add(task);
        // Reports finish when nothing is running after the add.
        if (getRunningCount() == 0) {
            notifyFinished();
        }
    }
}

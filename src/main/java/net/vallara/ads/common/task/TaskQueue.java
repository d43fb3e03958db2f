package net.vallara.ads.common.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs queued tasks in the order they were enqueued, at most maxConcurrent at a time. With
 * autoRun tasks start as they are enqueued; otherwise they wait for run().
 */
public class TaskQueue {

    public final List<TaskWrapper> pendingTasks = new ArrayList<>();
    private final List<TaskWrapper> runningTasks = new ArrayList<>();
    private final int maxConcurrent;
    private final boolean autoRun;
    private boolean running;

    public TaskQueue(int maxConcurrent, boolean autoRun) {
        this.maxConcurrent = maxConcurrent;
        this.autoRun = autoRun;
    }

    public void enqueue(TaskWrapper task) {
        // The link lets the finished task come back through add.
        task.queue = this;
        pendingTasks.add(task);
        if (autoRun) {
            run();
        }
    }

    /**
     * Starts waiting tasks while fewer than maxConcurrent are running; every finished task lets
     * the next one start.
     */
    public void run() {
        // Once run has been called, every finished task lets the next one start; before that, add
        // only frees the slot.
        running = true;
        while (runningTasks.size() < maxConcurrent && !pendingTasks.isEmpty()) {
            // Tasks start in the order they were enqueued.
            TaskWrapper task = pendingTasks.remove(0);
            // Counted as running before onStart, so a task that finishes at once and re-enters run
            // through add sees the right count.
            runningTasks.add(task);
            task.onStart();
        }
    }

    /**
     * Takes back a finished task and starts the next waiting one.
     */
    public void add(TaskWrapper task) {
        runningTasks.remove(task);
        if (running) {
            run();
        }
    }

    /**
     * Cancels the running and the waiting tasks; a cancelled task is not handed back through add.
     */
    public void cancel() {
        List<TaskWrapper> tasks = new ArrayList<>(runningTasks);
        tasks.addAll(pendingTasks);
        // Lists are cleared before the tasks are cancelled, so nothing cancelled can be started
        // again by run.
        runningTasks.clear();
        pendingTasks.clear();
        for (TaskWrapper task : tasks) {
            task.cancel();
        }
    }

    /**
     * Tasks not yet finished: running and waiting.
     */
    public int getRunningCount() {
        // Despite the name, waiting tasks are counted too.
        return runningTasks.size() + pendingTasks.size();
    }

    /**
     * A copy of the waiting tasks.
     */
    public List<TaskWrapper> getTasks() {
        return new ArrayList<>(pendingTasks);
    }
}

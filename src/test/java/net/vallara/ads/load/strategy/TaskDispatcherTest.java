/*
 * Drives TaskDispatcher by hand with Job, a Task that records its name when started and succeeds
 * only when the test calls done. The tests count how often the group's FinishListener fires.
 */
package net.vallara.ads.load.strategy;

import android.os.Looper;

import net.vallara.ads.common.task.Task;
import net.vallara.ads.common.task.TaskWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A strategy's group runs its tasks in order, at most maxConcurrent at once, and reports once when
 * all have finished or its timeout cancelled the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {

    private final List<String> started = new ArrayList<>();
    private int finishedGroups;

    private final class Job extends Task {
        final String name;

        Job(String name) {
            this.name = name;
        }

        @Override
        public void onStart() {
            started.add(name);
        }

        void done() {
            onSuccess();
        }
    }

    private final TaskDispatcher.FinishListener listener = new TaskDispatcher.FinishListener() {
        @Override
        public void onFinished() {
            finishedGroups++;
        }
    };

    @Test
    public void runsTasksInOrderWithinTheLimitAndFinishesOnce() {
        TaskDispatcher dispatcher = new TaskDispatcher(2);
        Job a = new Job("a"), b = new Job("b"), c = new Job("c");
        for (Job job : new Job[]{a, b, c}) {
            dispatcher.enqueue(new TaskWrapper(job));
        }
        // Passes -1 rather than a timeout as in the next test; with a limit of 2, only a and b
        // start here.
        dispatcher.start(-1, listener);
        assertEquals(2, started.size());

        // Finishing "a" frees a slot, so c starts next.
        a.done();
        assertEquals("[a, b, c]", started.toString());
        b.done();
        c.done();
        // The group is reported only after c, the last task, finishes, and only once.
        assertEquals(1, finishedGroups);
    }

    @Test
    public void timeoutCancelsTheGroupAndALateResultIsDropped() {
        // With a limit of 1, b waits behind "a" and never starts before the timeout.
        TaskDispatcher dispatcher = new TaskDispatcher(1);
        Job a = new Job("a");
        dispatcher.enqueue(new TaskWrapper(a));
        dispatcher.enqueue(new TaskWrapper(new Job("b")));
        dispatcher.start(100, listener);

        // Moves the main looper 100 ms on, reaching the timeout that start scheduled, which
        // cancels the group and leaves nothing running.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(1, finishedGroups);
        assertEquals(0, dispatcher.getRunningCount());

        // "a" succeeds after its group was cancelled: b must not start and no second finish is
        // reported.
        a.done();
        assertEquals("[a]", started.toString());
        assertEquals(1, finishedGroups);
    }
}

/*
 * A single-thread executor that logs each submitted task before and after handing it to
 * ThreadPoolExecutor. For tasks that carry an mcr value, it reads the file name and the size of
 * the pending map from the task and its enclosing object through ReflectionUtils.getFieldValue.
 * Other tasks are described by their class name.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.os.SystemClock;

import com.ihs.commons.logging.Logger;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SharedPrefsExecutor extends ThreadPoolExecutor {
    public SharedPrefsExecutor(TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        // Core and maximum pool size are both 1, so tasks run one at a time in queue order. The
        // keep-alive is 0, so the unit passed in only qualifies that zero.
        super(1, 1, 0L, unit, workQueue);
    }

    @Override 
    public final void execute(Runnable task) {
        String taskInfo;

        // A null result, from a missing field or any reflection failure, sends the task down the
        // class-name branch.
        Object mcr = ReflectionUtils.getFieldValue(task, "val$mcr");
        if (mcr != null) {
            Object mFile = ReflectionUtils.getFieldValue(ReflectionUtils.getFieldValue(task, "this$0"), "mFile");
            Object mapToWriteToDisk = ReflectionUtils.getFieldValue(mcr, "mapToWriteToDisk");
            if (mFile != null && mapToWriteToDisk != null) {
                taskInfo = "type = SharedPreferences, mFile = " + ((File) mFile).getName() + ", "
                        + "mapToWriteToDisk.toString().length = " + mapToWriteToDisk.toString().length();
            } else {
                taskInfo = "type = ???";
            }
        } else {
            taskInfo = "type = " + task.getClass().getSimpleName();
        }

        // The measured time covers only super.execute, which queues or starts the task and returns
        // without waiting for it to finish.
        long t1 = SystemClock.uptimeMillis();
        Logger.info("SharedPreferences", taskInfo + " <<<<< execute start");
        super.execute(task);
        long t2 = SystemClock.uptimeMillis();
        Logger.info("SharedPreferences", taskInfo + " >>>>> execute end with " + (t2 - t1) + "ms");
    }
}

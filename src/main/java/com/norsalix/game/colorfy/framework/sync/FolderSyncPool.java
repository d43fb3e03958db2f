/*
 * Manages a set of FolderSyncTask downloads, one worker per URL, and reports once through
 * PoolListener. Every task callback is posted to the pool's Handler, so counters and lists change
 * only on that Handler's thread. The last completion, the first failure or the first result
 * without new data calls onAllFinished and then cancelAll. Otherwise the finished worker leaves
 * runningTasks and the oldest pending worker starts on a new thread, keeping at most
 * MAX_CONCURRENT running.
 */
package com.norsalix.game.colorfy.framework.sync;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.vallara.error.AcbError;

public final class FolderSyncPool {
    public final static Integer MAX_CONCURRENT = 10;
    private final String logTag = "CGFilePool";
    public PoolListener listener;
    public List<FileSyncWorker> pendingTasks, runningTasks;
    public List<FileSyncWorker> allTasks;
    /**
     * Starts true and can only become false; one false result ends the whole pool.
     */
    private boolean allSucceeded = true;
    /**
     * Counts finished workers, successful or not, and is compared with allTasks.size().
     */
    private int completedCount;
    /**
     * Bound to the Looper of the constructing thread, so the pool must be built on a thread that
     * has one.
     */
    private Handler handler = new Handler();

    public interface PoolListener {
        void onAllFinished(boolean allSucceeded);
    }

    public final class FileSyncWorker implements Runnable {
        private String url;
        private String filePath;
        private FolderSyncTask syncTask;

        FileSyncWorker(String url, String filePath) {
            this.url = url;
            this.filePath = filePath;
            syncTask = new FolderSyncTask(this.url, this.filePath);

            syncTask.listener = new FolderSyncTask.SyncListener() {
                @Override
                public final void onFinished(final boolean hasNewSource) {
                    // Network callbacks can arrive on other threads; posting keeps all bookkeeping
                    // on the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            completedCount++;
                            allSucceeded = allSucceeded && hasNewSource;
                            // Example with three tasks: the first two succeed (count 1, then 2)
                            // and each may start a pending worker; the third makes count 3 equal
                            // the size and reports true. If the first task instead reports false,
                            // count 1 is enough to report false at once.
                            if (completedCount == allTasks.size() || !allSucceeded) {
                                if (listener != null) {
                                    listener.onAllFinished(allSucceeded);
                                    // Runs after the report, so the listener sees the lists
                                    // intact; since cancelAll clears the listener, a Runnable that
                                    // was already posted finds it null and reports nothing more.
                                    cancelAll();
                                }
                            } else {
                                runningTasks.remove(FileSyncWorker.this);
                                // Each finished worker starts at most one replacement, taken from
                                // the head of pendingTasks.
                                if ((pendingTasks.size()) > 0 && (runningTasks.size() < MAX_CONCURRENT)) {
                                    FileSyncWorker fileSyncWorker = pendingTasks.get(0);
                                    runningTasks.add(fileSyncWorker);
                                    pendingTasks.remove(fileSyncWorker);
                                    new Thread(fileSyncWorker).start();
                                }
                            }
                        }
                    });
                }

                @Override
                public final void onFailed(final AcbError error) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            completedCount++;
                            // A failure always makes allSucceeded false, so the first failure ends
                            // the pool through the branch below.
                            allSucceeded = allSucceeded && false;
                            if (completedCount == allTasks.size() || !allSucceeded) {
                                if (listener != null) {
                                    listener.onAllFinished(allSucceeded);
                                    cancelAll();
                                }
                            } else {
                                runningTasks.remove(FileSyncWorker.this);
                                if ((pendingTasks.size()) > 0 && (runningTasks.size() < MAX_CONCURRENT)) {
                                    FileSyncWorker fileSyncWorker = pendingTasks.get(0);
                                    runningTasks.add(fileSyncWorker);
                                    pendingTasks.remove(fileSyncWorker);
                                    new Thread(fileSyncWorker).start();
                                }
                            }
                        }
                    });
                }
            };
        }

        @Override
        public final void run() {
            syncTask.start();
        }
    }

    /**
     * Builds one worker per map entry, mapping URL to target path, in HashMap iteration order; an
     * empty or null path is replaced by com.ihs.b.a.a_2.a(url). Workers only go into allTasks
     * here, and none is started.
     */
    public FolderSyncPool(HashMap<String, String> map) {
        pendingTasks = new ArrayList<>(); runningTasks = new ArrayList<>(); allTasks = new ArrayList<>();

        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String url = it.next();
            String path = map.get(url);
            if (TextUtils.isEmpty(path)) {
                path = com.ihs.b.a.a_2.a(url);
            }
            FileSyncWorker fileSyncWorker = new FileSyncWorker(url, path);
            allTasks.add(fileSyncWorker);
        }
    }

    /**
     * Cancels every task, including ones that already finished, and then empties all three lists.
     */
    public final void cancelAll() {
        for (FileSyncWorker worker : allTasks) {
            worker.syncTask.cancel();
        }

        // With the listener cleared, no later callback can report a second time.
        listener = null;
        allTasks.clear();
        runningTasks.clear();
        pendingTasks.clear();
    }
}

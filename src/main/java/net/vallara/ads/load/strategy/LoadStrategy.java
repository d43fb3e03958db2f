/*
 * Loads from every pool item, one TaskDispatcher per item, and may repeat rounds as retryPolicy
 * allows. When a vendor whose name contains "mopub" fails with error 22, the task is queued again
 * on a separate single-slot retryLoader. That loader restarts each time an SDK-initialized
 * broadcast arrives through initListener. While retries are still running at the end of a round,
 * retryPending delays onLoadFinished until retryLoader reports it has finished, and isIdle treats
 * that wait as busy. cancelPending cancels retryLoader and unregisters the broadcast listener
 * before the base class cleanup.
 */
package net.vallara.ads.load.strategy;

import android.os.Handler;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.event.EventDispatcher;
import net.vallara.ads.common.event.BroadcastListener;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.config.PlacementConfig.LoadCounter;
import net.vallara.ads.config.PlacementConfig.PoolConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LoadStrategy extends AdStrategy {
    /**
     * The broadcast may come on any thread, so the work is posted to the handler created next to
     * retryLoader. Nothing runs if that handler does not exist yet or the strategy is stopped.
     */
    private BroadcastListener initListener = new BroadcastListener() {
        @Override
        public final void onEvent(String message) {
            if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        Logger.debug("AcbAdLoadStrategy", message);
                        Logger.debug("AcbAdLoadStrategy", "mopub initialize success load again");
                        if (retryLoader != null && !stopped) {
                            retryLoader.start(-1, new TaskDispatcher.FinishListener() {
                                @Override
                                public final void onFinished() {
                                    // Set only when a round ended while retries were running; the
                                    // deferred finish happens here, then the flag is cleared.
                                    if (retryPending) {
                                        onLoadFinished(lastError);
                                        retryPending = false;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    };
    /**
     * attempts limits the number of rounds, and failures is passed to scheduleRound as the gap
     * before the next round.
     */
    private LoadCounter retryPolicy;
    /**
     * Created on the first mopub error 22 with one parallel slot, so queued retries run one at a
     * time.
     */
    TaskDispatcher retryLoader;
    boolean retryPending = false;
    Handler handler;

    public final void setStrategyName(String name) {
        this.strategyType = name;
    }

    public final void updateConfig(PoolConfig poolConfig, LoadCounter policy) {
        this.config = poolConfig;
        this.retryPolicy = policy;
    }

    @Override
    protected final void onLoadResult(LoadTask task, List<Ad> ads, AcbError error) {
        if (ads != null && ads.size() != 0) {
            Logger.info("AcbAdLoadStrategy", "SingleVendorLoadTask  onLoadFinish");
            Logger.debug("AcbAdLoadStrategy", "load Ad(" + task.vendor.vendor.name + ") : " + ads);
            this.notifySuccess(ads);
        }

        if (null != error) {
            // The vendor name is lowercased with Locale.ENGLISH, so the "mopub" check does not
            // depend on the device's locale.
            if (22 == error.code && task.vendor.vendor.name.toLowerCase(Locale.ENGLISH).contains("mopub") && !this.stopped) {
                Logger.debug("AcbAdLoadStrategy", "mopub initialize failed");
                // The dispatcher, handler and broadcast listener are set up once; later failures
                // reuse them.
                if (retryLoader == null) {
                    retryLoader = new TaskDispatcher(1);
                    handler = new Handler();
                    EventDispatcher.addListener("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH", initListener);
                }

                // The retry task reports back through onLoadResult, so a retry that fails with 22
                // again queues another retry until the strategy is stopped.
                LoadTask mopubTask = new LoadTask(context, task.vendor);
                mopubTask.listener = new LoadTask.LoadListener() {
                    @Override
                    public final void onLoaded(LoadTask task, List<Ad> ads, final AcbError error) {
                        if (ads == null || ads.size() == 0) {
                            Logger.debug("AcbAdLoadStrategy", "load Ad(" + task.vendor.vendor.name + ") fail : " + error);
                        }
                        LoadStrategy.this.onLoadResult(task, ads, error);

                        if (null != error) {
                            if (22 == error.code) {
                                FirebaseEventLogger.logEventParam("AcbAdLoadStrategy", "mopubDispatcher", task.vendor.placementIds[0]);
                            }
                            // Kept so that the deferred finish reports the latest retry error.
                            lastError = error;
                        }
                    }
                };
                retryLoader.enqueue(mopubTask);
            }
        }

    }

    public LoadStrategy(PoolConfig poolConfig, LoadCounter counter) {
        super(poolConfig, "AcbAdLoadStrategy");
        this.retryPolicy = counter;
    }

    @Override
    protected final boolean loadFromVendors() {
        // Cleared at the start of each round so that a finish deferred from an earlier round
        // cannot linger.
        this.retryPending = false;
        this.groups = this.config.items;
        this.dispatchers = new ArrayList();

        for (int i = 0; i < this.groups.size(); ++i) {
            this.dispatchers.add(new TaskDispatcher(this.groups.get(i).parallelCount));
        }

        boolean anyTaskAdded = false;
        for (int i = 0; i < groups.size(); ++i) {
            if (addTasksToGroup(context, i, groups.get(i))) {
                anyTaskAdded = true;
            }
        }
        return anyTaskAdded;
    }

    @Override
    protected final void onRoundFinished() {
        // Another round runs while attempts exceeds roundCount - 1. For example, with attempts 2,
        // roundCount 1 and 2 schedule again and 3 finishes.
        if (null != retryPolicy && retryPolicy.attempts > roundCount - 1 && !this.stopped) {
            this.scheduleRound(retryPolicy.failures);
        } else {
            // Wait for pending mopub retries before finishing.
            if (retryLoader != null && retryLoader.getRunningCount() != 0) {
                // The finish is handed to initListener's FinishListener, which runs when
                // retryLoader completes.
                retryPending = true;
            } else {
                this.onLoadFinished(this.lastError);
            }
        }
    }

    @Override
    protected final boolean isIdle() {
        // A finish deferred on retries keeps the strategy busy even when the base state is idle.
        return this.getState() == State.STATE_IDLE && !this.retryPending;
    }

    @Override
    public final void cancelPending() {
        Logger.debug("AcbAdLoadStrategy", "cleanPendingTask");
        // Skipped when no mopub retry was ever set up, since no listener was registered then.
        if (retryLoader != null) {
            retryLoader.cancel();
            EventDispatcher.removeListener(initListener);
        }
        super.cancelPending();
    }
}

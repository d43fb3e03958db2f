package net.vallara.ads.load.strategy;

import android.content.Context;
import android.os.Handler;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.notification.NotificationCenter;
import net.vallara.ads.common.notification.NotificationObserver;
import net.vallara.ads.common.utils.AdError;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.config.PlacementConfig.LoadCounter;
import net.vallara.ads.config.PlacementConfig.PoolConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads all pool items each round and retries rounds per the LoadCounter. Mopub tasks that fail
 * with code 22 are queued again and rerun once the mopub initialization notification arrives.
 */
public final class LoadStrategy extends BaseLoadStrategy {
    private NotificationObserver initListener = new NotificationObserver() {
        @Override
        public final void onReceive(String message) {
            if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        Logger.debug("AcbAdLoadStrategy", message);
                        Logger.debug("AcbAdLoadStrategy", "mopub initialize success load again");
                        if (retryLoader != null && !cancelled) {
                            retryLoader.loadAfter(-1, new VendorLoader.Callback() {
                                @Override
                                public final void onComplete() {
                                    // If the strategy is waiting on these retries, it finishes now
                                    // with the last error.
                                    if (retryPending) {
                                        finish(lastError);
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
    private LoadCounter retryPolicy;
    VendorLoader retryLoader;
    boolean retryPending = false;
    Handler handler;

    public final void setStrategyName(String name) {
        this.strategyName = name;
    }

    public final void updateConfig(PoolConfig pool1, LoadCounter policy) {
        this.poolConfig = pool1;
        this.retryPolicy = policy;
    }

    @Override
    public final void onLoadFinished(SingleVendorLoadTask task, List<Ad> ads, AdError error) {
        if (ads != null && ads.size() != 0) {
            Logger.info("AcbAdLoadStrategy", "SingleVendorLoadTask  onLoadFinish");
            Logger.debug("AcbAdLoadStrategy", "load Ad(" + task.vendorConfig.vendor.name + ") : " + ads);
            this.collectAds(ads);
        }

        if (null != error) {
            Context context = this.context;
            // The retry loader, its handler and the observer are created only once; later failures
            // reuse them.
            if (22 == error.code && task.vendorConfig.vendor.name.toLowerCase(Locale.ENGLISH).contains("mopub") && !this.cancelled) {
                Logger.debug("AcbAdLoadStrategy", "mopub initialize failed");
                if (retryLoader == null) {
                    retryLoader = new VendorLoader(1);
                    handler = new Handler();
                    NotificationCenter.addObserver("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH", initListener);
                }

                SingleVendorLoadTask mopubTask = new SingleVendorLoadTask(context, task.vendorConfig);
                mopubTask.listener = new SingleVendorLoadTask.LoadResultListener() {
                    @Override
                    public final void onLoadResult(SingleVendorLoadTask task, List<Ad> ads, final AdError error) {
                        if (ads == null || ads.size() == 0) {
                            Logger.debug("AcbAdLoadStrategy", "load Ad(" + task.vendorConfig.vendor.name + ") fail : " + error);
                        }
                        LoadStrategy.this.onLoadFinished(task, ads, error);

                        if (null != error) {
                            if (22 == error.code) {
                                FirebaseEventLogger.logEventParam("AcbAdLoadStrategy", "mopubDispatcher", task.vendorConfig.ids[0]);
                            }
                            lastError = error;
                        }
                    }
                };
                // The task is only queued here; it runs from initListener when mopub finishes
                // initializing.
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
        this.retryPending = false;
        this.items = this.poolConfig.items;
        this.loaders = new ArrayList();

        for (int i = 0; i < this.items.size(); ++i) {
            this.loaders.add(new VendorLoader(this.items.get(i).parallelCount));
        }

        boolean anyLocalCache = false;
        for (int i = 0; i < items.size(); ++i) {
            if (loadItem(context, i, items.get(i))) {
                anyLocalCache = true;
            }
        }
        return anyLocalCache;
    }

    @Override
    protected final void onRoundFinished() {
        // Starts another round while attempts exceed the finished rounds, with failures passed as
        // the wait; otherwise it finishes.
        if (null != retryPolicy && retryPolicy.attempts > round - 1 && !this.cancelled) {
            this.scheduleNext(retryPolicy.failures);
        } else {
            // Wait for pending mopub retries before finishing.
            if (retryLoader != null && retryLoader.pendingCount() != 0) {
                // Finishing is deferred until initListener's retry completes.
                retryPending = true;
            } else {
                this.finish(this.lastError);
            }
        }
    }

    @Override
    protected final boolean shouldRetry() {
        // Also counts as active while waiting only for mopub retries.
        return this.getState() == RoundState.LOADING
                || (this.getState() == RoundState.WAITING && this.retryPending);
    }

    @Override
    public final void cleanup() {
        Logger.debug("AcbAdLoadStrategy", "cleanPendingTask");
        if (retryLoader != null) {
            retryLoader.cancelAll();
            // The observer is registered only alongside retryLoader, so it is removed under the
            // same check.
            NotificationCenter.removeObserver(initListener);
        }
        super.cleanup();
    }
}

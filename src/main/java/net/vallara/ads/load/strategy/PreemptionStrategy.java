/*
 * Tries vendors one at a time: tasks from all pool items go into a single one-slot dispatcher in
 * item order. The first non-empty result is passed on and cancels the tasks still queued. If that
 * result's best CPM is lower than the best first-ad CPM among the pool items, the load waits
 * roundGapInSecond and runs another round, up to maxRetryNumber rounds. The first round waits
 * startDelayInSecond, and no group timeout applies.
 */
package net.vallara.ads.load.strategy;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.config.PlacementConfig.PoolConfig;
import net.vallara.ads.config.PlacementConfig.PoolItem;
import net.vallara.ads.config.PlacementConfig.RetryConfig;

import java.util.ArrayList;
import java.util.List;

public final class PreemptionStrategy extends AdStrategy {
    private RetryConfig retryConfig;
    private boolean hasHigherCpm = false;

    /**
     * Returns the highest getCpm in the list. A null or empty list gives 0, and negative values
     * are floored at 0.
     */
    private static float maxCpm(List<Ad> ads) {
        if (ads == null) {
            return 0;
        }
        float cpm = 0;
        for (Ad ad : ads) {
            cpm = Math.max(ad.getCpm(), cpm);
        }
        return cpm;
    }

    /**
     * Takes the cpm of the first ad in each non-empty pool item and keeps the highest; with no
     * items or no ads it returns 0.
     */
    private float maxLoadedCpm() {
        float maxCpm = 0;
        if (groups != null) {
            for (PoolItem item : groups) {
                if (item.ads.size() > 0) {
                    maxCpm = Math.max(item.ads.get(0).cpm, maxCpm);
                }
            }
        }
        return maxCpm;
    }

    public final void updateConfig(PoolConfig poolConfig, RetryConfig config) {
        super.config = poolConfig;
        this.retryConfig = config;
    }

    @Override
    protected final void onLoadResult(LoadTask task, List<Ad> result, AcbError error) {
        if (result != null && result.size() != 0) {
            Logger.info("AcbAdPreemptionStrategy", "SingleVendorLoadTask  onLoadFinish");
            Logger.debug("AcbAdPreemptionStrategy", "load Ad(" + task.vendor.vendor.name + ") : " + result);
            this.notifySuccess(result);

            // cancel other pending task immediately
            dispatchers.get(0).cancel();

            // For example, a batch topping at 1.5 against a loaded best of 1.2 sets the flag and
            // ends the load. A batch at 0.8 leaves it false, so another round may run.
            hasHigherCpm = maxCpm(result) >= maxLoadedCpm();
        }
    }

    public PreemptionStrategy(PoolConfig poolConfig, RetryConfig config) {
        super(poolConfig, "AcbAdPreemptionStrategy");
        this.context = AppContext.getContext();
        this.retryConfig = config;
        this.strategyType = "preemption";
    }

    @Override
    protected final long getGroupTimeout(int groupIdx) {
        // Every group index gets the same -1.
        return -1;
    }

    @Override
    protected final boolean loadFromVendors() {

        FirebaseEventLogger.logEventParam("AcbAdPreemption", "preemptionStartRound", super.config.getPlacementId());

        this.groups = super.config.items;
        this.dispatchers = new ArrayList();

        // A single dispatcher with one slot, and every item is queued to index 0, so tasks run one
        // at a time in item order.
        this.dispatchers.add(new TaskDispatcher(1));
        // Reset each round so that only this round's results decide whether to retry.
        hasHigherCpm = false;
        boolean anyTaskAdded = false;
        for (int i = 0; i < groups.size(); ++i) {
            if (addTasksToGroup(context, 0, groups.get(i))) {
                anyTaskAdded = true;
            }
        }

        return anyTaskAdded;
    }

    @Override
    protected final void onRoundFinished() {
        Logger.debug("AcbAdPreemptionStrategy", "handleRoundFinished");
        // Ends on a result at least as high as the loaded CPM, or once roundCount reaches
        // maxRetryNumber.
        if (!hasHigherCpm && roundCount < retryConfig.maxRetryNumber) {
            // roundGapInSecond is in seconds; for example, 20 gives a 20000 ms wait.
            this.scheduleRound(retryConfig.roundGapInSecond * 1000);
        } else {
            this.onLoadFinished(this.lastError);
        }
    }

    @Override
    protected final long getRoundDelay() {
        // Seconds are converted to milliseconds; for example, 3 gives 3000.
        return retryConfig.startDelayInSecond * 1000;
    }
}

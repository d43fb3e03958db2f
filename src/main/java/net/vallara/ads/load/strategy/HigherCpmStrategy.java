/*
 * Loads from every configured pool item, each through its own TaskDispatcher whose parallel limit
 * comes from that item. Each non-empty vendor result goes to notifySuccess, while errors are
 * ignored here. There are no retry rounds: when a round ends, the load finishes at once with
 * lastError. updateConfig swaps in a new PoolConfig and counter for later rounds.
 */
package net.vallara.ads.load.strategy;

import net.vallara.ads.base.Ad;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.config.PlacementConfig.LoadCounter;
import net.vallara.ads.config.PlacementConfig.PoolConfig;

import java.util.ArrayList;
import java.util.List;

public final class HigherCpmStrategy extends AdStrategy {
    private LoadCounter loadCounter;

    public final void updateConfig(PoolConfig poolConfig, LoadCounter counter) {
        super.config = poolConfig;
        this.loadCounter = counter;
    }

    @Override
    protected final void onLoadResult(LoadTask task, List<Ad> result, AcbError error) {
        // Errors and empty results are not acted on here.
        if (result != null && result.size() != 0) {
            Logger.info("AcbAdLoadHigherCPMStrategy", "SingleVendorLoadTask  onLoadFinish");
            Logger.debug("AcbAdLoadHigherCPMStrategy", "load Ad(" + task.vendor.vendor.name + ") : " + result);
            notifySuccess(result);
        }
    }

    public HigherCpmStrategy(PoolConfig poolConfig, LoadCounter counter) {
        super(poolConfig, "AcbAdLoadHigherCPMStrategy");
        this.loadCounter = counter;
        this.strategyType = "higherCPM";
    }

    /**
     * Creates one TaskDispatcher per item, sized by that item's parallelCount, before any item
     * is queued, because addTasksToGroup refers to dispatchers by index. Returns true if any task
     * was queued.
     */
    @Override
    protected final boolean loadFromVendors() {
        this.groups = super.config.items;
        this.dispatchers = new ArrayList();

        for (int i = 0; i < this.groups.size(); ++i) {
            this.dispatchers.add(new TaskDispatcher(groups.get(i).parallelCount));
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
        // No retry round is scheduled; the load ends as soon as its first round does.
        this.onLoadFinished(this.lastError);
    }
}

package net.vallara.ads.load.strategy;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.utils.AdError;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.config.PlacementConfig.LoadCounter;
import net.vallara.ads.config.PlacementConfig.PoolConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every pool item in parallel within one round and finishes after that round with the last
 * error; there are no retries.
 */
public final class HigherCpmStrategy extends BaseLoadStrategy {
    private LoadCounter config;

    public final void updateConfig(PoolConfig pool1, LoadCounter config) {
        this.poolConfig = pool1;
        this.config = config;
    }

    @Override
    public final void onLoadFinished(SingleVendorLoadTask task, List<Ad> result, AdError error) {
        if (result != null && result.size() != 0) {
            Logger.info("AcbAdLoadHigherCPMStrategy", "SingleVendorLoadTask  onLoadFinish");
            Logger.debug("AcbAdLoadHigherCPMStrategy", "load Ad(" + task.vendorConfig.vendor.name + ") : " + result);
            collectAds(result);
        }
    }

    public HigherCpmStrategy(PoolConfig poolConfig, LoadCounter counter) {
        super(poolConfig, "AcbAdLoadHigherCPMStrategy");
        this.config = counter;
        this.strategyName = "higherCPM";
    }

    /**
     * Creates one VendorLoader per item, sized by that item's parallelCount, before any item
     * loads, because loadItem refers to loaders by index. Returns true if any item reported a
     * local cache hit.
     */
    @Override
    protected final boolean loadFromVendors() {
        this.items = this.poolConfig.items;
        this.loaders = new ArrayList();

        for (int i = 0; i < this.items.size(); ++i) {
            this.loaders.add(new VendorLoader(items.get(i).parallelCount));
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
        this.finish(this.lastError);
    }
}

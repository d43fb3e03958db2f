/*
 * Keeps one AdPlacementController per placement id, created lazily and only for ids that have been
 * activated. Subclasses supply configs through createConfig and decide through shouldLoad which
 * activated placements get a controller right away. activatePlacements registers ids and may build
 * controllers, while refreshPlacements pushes fresh configs to existing controllers and builds
 * missing ones. notifyActivity tells every controller to remove the ads tied to an activity. Both
 * collections are changed only inside methods that hold the instance lock.
 */
package net.vallara.ads.config;

import android.app.Activity;
import android.content.Context;
import android.support.v4.os.TraceCompat;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.base.analytics.FirebaseTraceManager;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PlacementManager {
    /**
     * Keyed by placementId and accessed only inside synchronized methods. getPlacement reaches it
     * through getOrCreatePlacement.
     */
    private HashMap<String, AdPlacementController> placements = new HashMap<String, AdPlacementController>();
    /**
     * Copy-on-write, so the loop in refreshPlacements walks a stable snapshot of this list.
     */
    private CopyOnWriteArrayList<String> activePlacements = new CopyOnWriteArrayList();

    /**
     * Returns null for a null config or an id that has not been activated. Otherwise it returns
     * the cached controller or creates and caches one. A later call with a different config for
     * the same id still gets the first controller unchanged.
     */
    public final synchronized AdPlacementController getOrCreatePlacement(Context context, PlacementConfig placementConfig) {
        AdPlacementController placementController;
        if (placementConfig == null) {
            placementController = null;
        }
        else if (!activePlacements.contains(placementConfig.placementId)) {
            placementController = null;
        }
        else {
            AdPlacementController adPlacementController = placements.get(placementConfig.placementId);
            if (adPlacementController != null) {
                placementController = adPlacementController;
            } else {
                placementController = new AdPlacementController(context, placementConfig, this);
                this.placements.put(placementConfig.placementId, placementController);
            }
        }

        return placementController;
    }

    /**
     * Tells every cached controller to remove the ads tied to the given activity.
     */
    public final synchronized void notifyActivity(Activity activity)
    {
        Iterator<AdPlacementController> it=this.placements.values().iterator();
        while(it.hasNext()){
            AdPlacementController nsAcbAdPlacement=it.next();
            nsAcbAdPlacement.removeAdsForActivity(activity);
        }
    }

    protected abstract PlacementConfig createConfig(String placementId);

    /** The controller of a placement, from its own config; null when it is not active or has no config. */
    public final AdPlacementController getPlacement(Context context, String placementId) {
        // createConfig runs on every call, even when a controller is already cached and the new
        // config goes unused.
        return getOrCreatePlacement(context, createConfig(placementId));
    }

    /** Preloads up to count ads of an active placement. */
    public final void preload(int count, String placementId) {
        AdPlacementController controller = getPlacement(AppContext.getContext(), placementId);
        if (controller == null) {
            Logger.warn("AcbPlacementManager", "preload: placement " + placementId + " is not active");
            return;
        }
        controller.preloadAds(AppContext.getContext(), count);
    }

    public final synchronized void refreshPlacements() {
        // Only activated ids are visited. A cached controller gets a freshly built config through
        // updateConfig, and an uncached id gets a controller only if shouldLoad allows it.
        for (String placementId : this.activePlacements) {
            if (placements.containsKey(placementId)) {
                AdPlacementController adPlacementController = placements.get(placementId);
                PlacementConfig poolConfig = this.createConfig(placementId);

                adPlacementController.updateConfig(poolConfig);
            } else if (shouldLoad(placementId)) {
                PlacementConfig poolConfig = this.createConfig(placementId);
                getOrCreatePlacement(AppContext.getContext(), poolConfig);
            }
        }
    }

    // 激活广告位
    public final synchronized void activatePlacements(String... placementIds) {
        // The trace is ended in the outer finally, so it closes even when the loop throws.
        String traceKey = FirebaseTraceManager.startTrace("activePlacement");
        try {
            TraceCompat.beginSection("Trace#3" + this.getClass().getSimpleName());
            try {
                for (String placementId : placementIds) {
                    // Ids that are already active are skipped, so repeating an id never rebuilds
                    // its controller.
                    if (!this.activePlacements.contains(placementId)) {
                        // The id must be added first, because getOrCreatePlacement returns null
                        // for ids not yet in activePlacements.
                        this.activePlacements.add(placementId);
                        if (!placements.containsKey(placementId) && shouldLoad(placementId)) {
                            PlacementConfig poolConfig = this.createConfig(placementId);
                            getOrCreatePlacement(AppContext.getContext(), poolConfig);
                        }
                    }
                }
            } finally {
                TraceCompat.endSection();
            }
        } catch (Exception e) {
            // An exception from the loop is only reported to Crashlytics and not rethrown. Ids
            // added before it stay active, and any failure of the reporting itself is ignored.
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored){}
        } finally {
            FirebaseTraceManager.endTrace(traceKey);
        }
    }

    /**
     * Decides whether an activated placement gets its controller immediately rather than waiting
     * for an explicit lookup.
     */
    protected abstract boolean shouldLoad(String placementId);
}

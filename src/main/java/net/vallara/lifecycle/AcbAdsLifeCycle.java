/*
 * Logs the "ad_show" analytics event for a placement, once per ad in the list, through one eagerly
 * built shared instance.
 */
package net.vallara.lifecycle;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.analytics.AnalyticsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts the ads shown per placement in the analytics log ("ad_show").
 */
public final class AcbAdsLifeCycle {

    private static final AcbAdsLifeCycle INSTANCE = new AcbAdsLifeCycle();

    private AcbAdsLifeCycle() {
    }

    public static AcbAdsLifeCycle getInstance() {
        return INSTANCE;
    }

    /**
     * ads.size() is passed as the repeat count, so three ads log the event three times; a null
     * list throws before anything is logged.
     */
    public void recordShown(String placementId, List<Ad> ads) {
        Map<String, String> params = new HashMap<>();
        params.put("placement_name", placementId);
        AnalyticsUtils.logEventRepeated("ad_show", params, ads.size());
    }
}

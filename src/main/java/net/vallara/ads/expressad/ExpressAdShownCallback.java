/*
 * Reacts when an ad shown by ExpressAdView reports that it was seen. It calls the view listener's
 * onHide and marks the view's current ad as viewed. For vendors whose lowercased name ends in
 * "express" or "banner", it logs the "lib_3" event twice, once with the vendor's stats key as a
 * property and once with no properties.
 */
package net.vallara.ads.expressad;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.common.analytics.AnalyticsTracker;

final class ExpressAdShownCallback implements Ad.ShownListener {

    final ExpressAdView view;

    ExpressAdShownCallback(ExpressAdView view) {
        this.view = view;
    }

    @Override
    public final void onShown() {
        if (view.listener != null) {
            view.listener.onHide();
        }
        // Setting viewed makes ShownAd.isShownLongEnough return true at once, so the next switch
        // or preemption need not wait out the vendor's minimum show time.
        view.currentAd.viewed = true;

        // 统计
        String vendorName = view.currentAd.ad.getVendor().name.toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(vendorName)) {
            if (vendorName.endsWith("express") || vendorName.endsWith("banner")) {
                Map<String, Object> props = new HashMap<>();
                props.put(view.currentAd.ad.getVendorConfig().statsKey, "");
                AnalyticsTracker.logEvent("lib_3", props);
                AnalyticsTracker.logEvent("lib_3", null);
            }
        }
    }
}

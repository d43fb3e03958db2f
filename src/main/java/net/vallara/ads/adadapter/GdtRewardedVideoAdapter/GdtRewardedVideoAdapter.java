/*
 * Adapter that the ad framework drives for Gdt rewarded video. It is also the loader callback: it
 * passes itself to the shared GdtRewardVideoLoader so the loader can read its config. It creates
 * GdtRewardVideoAd objects for the loaded slot.
 */
package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.content.Context;
import android.os.Build;

import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.BaseAdManager;
import net.vallara.ads.common.utils.Logger;

public class GdtRewardedVideoAdapter extends BaseAdAdapter implements BaseAdManager.AdLoader {

    public GdtRewardedVideoAdapter(Context context, AdVendorConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        // Only API levels below 9 are rejected; on any newer device this check succeeds with
        // nothing else to set up.
        if (Build.VERSION.SDK_INT < 9) {
            Logger.warn("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }

    @Override
    public final BaseAdManager.SharedAd createAd(AdVendorConfig config) {
        // Built from this adapter's own config field.
        return new GdtRewardVideoAd(this.config);
    }

    @Override
    public final void configure() {
        config.setDefaults(100, 5);
    }

    @Override
    public final void onLoad() {
        // An empty placement list fails here before the loader is involved; the loader repeats the
        // same check.
        if (config.placementIds.length > 0) {
            GdtRewardVideoLoader.getInstance().requestLoad(GdtRewardVideoLoader.adKey, this);
        } else {
            Logger.warn("Admob reward Adapter onLoad() must have plamentId");
            notifyFailed(AdErrors.create(15));
        }
    }

    @Override
    public final boolean isReady() {
        return true;
    }

}

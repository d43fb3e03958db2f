package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.content.Context;
import android.os.Build;

import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdErrorInfo;
import net.vallara.ads.base.AdLoader;
import net.vallara.ads.common.i.Logger;

public class GdtRewardedVideoAdapter extends AdAdapter implements AdLoader.Callback {

    public GdtRewardedVideoAdapter(Context context, AdConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            Logger.w("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }

    @Override
    public final AdLoader.Ad createAd(AdConfig config) {
        return new GdtRewardVideoAd(this.config);
    }

    @Override
    public final void configure() {
        config.setLimits(100, 5);
    }

    @Override
    public final void load() {
        if (config.placementIds.length > 0) {
            GdtRewardVideoLoader.getInstance().requestLoad(GdtRewardVideoLoader.appId, this);
        } else {
            Logger.w("Admob reward Adapter onLoad() must have plamentId");
            fail(AdErrorInfo.of(15));
        }
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

}

/*
 * Base class for splash ads. A subclass implements onLoad to put the vendor ad into the given
 * container, then calls the notify methods from the vendor's callbacks; each one forwards the
 * event to the listener when one is set.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.view.ViewGroup;

import net.vallara.error.AcbError;

/**
 * 开屏广告：loads and shows itself into the given container, telling its listener.
 */
public abstract class BaseSplashAd extends Ad {

    public interface SplashAdListener {
        void onAdDisplayed(BaseSplashAd ad);

        void onAdClicked(BaseSplashAd ad);

        void onAdDismissed(BaseSplashAd ad);

        void onAdFailed(AcbError error);
    }

    /**
     * Any event that fires while this is null is lost, so a listener set only after onLoad misses
     * whatever the vendor reported before that.
     */
    public SplashAdListener listener;

    protected BaseSplashAd(AdVendorConfig config) {
        super(config);
    }

    public abstract void onLoad(Activity activity, ViewGroup container);

    protected void notifyFailed(AcbError error) {
        if (listener != null) {
            listener.onAdFailed(error);
        }
    }

    protected void notifyAdDisplayed(BaseSplashAd ad) {
        if (listener != null) {
            listener.onAdDisplayed(ad);
        }
    }

    protected void notifyAdClicked(BaseSplashAd ad) {
        if (listener != null) {
            listener.onAdClicked(ad);
        }
    }

    protected void notifyAdDissmissed(BaseSplashAd ad) {
        if (listener != null) {
            listener.onAdDismissed(ad);
        }
    }
}

package net.vallara.ads.splashad;

import android.app.Activity;
import android.view.ViewGroup;

import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.BaseSplashAd;
import net.vallara.ads.common.task.DelayTimer;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.MapUtils;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.error.AcbError;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 开屏广告：tries the vendors of the splash pool in turn into the container until one shows.
 * The vendor "X" is the class net.vallara.ads.adadapter.XAd.XAd; a vendor missing from the
 * "adAdapter" section is skipped. The listener hears one failure or the shown ad and its
 * dismissal.
 */
public final class SplashAd implements BaseSplashAd.SplashAdListener {

    public final PlacementConfig.PoolItem poolItem;
    public final List<AdVendorConfig> vendorConfigs;
    /** Limits how long the ad may take to show; set by the caller. */
    public DelayTimer timeoutTimer;

    private final Activity activity;
    private final ViewGroup container;
    private final SplashAdCallback listener;
    private int index;
    private boolean finished;

    public SplashAd(Activity activity, ViewGroup container, PlacementConfig.PoolItem poolItem, SplashAdCallback listener) {
        this.activity = activity;
        this.container = container;
        this.poolItem = poolItem;
        // With a null pool item there are no vendors, so load() fails at once.
        this.vendorConfigs = poolItem == null ? Collections.<AdVendorConfig>emptyList() : poolItem.ads;
        this.listener = listener;
    }

    /** Loads the vendor at index, else the next one that can be built; fails past the last. */
    public void load(int index) {
        // Stops once finished, so a call after a timeout or a dismissal starts no vendor.
        for (this.index = index; this.index < vendorConfigs.size() && !finished; this.index++) {
            AdVendorConfig config = vendorConfigs.get(this.index);
            BaseSplashAd ad = create(config);
            if (ad != null) {
                ad.listener = this;
                ad.onLoad(activity, container);
                // Only one vendor runs at a time. The next one is tried only from onAdFailed.
                return;
            }
        }
        fail(AdErrors.create(2));
    }

    private static BaseSplashAd create(AdVendorConfig config) {
        String name = config.vendor.name;
        // The name is lower-cased with Locale.ENGLISH so the device locale can't change the key
        // (for example, the Turkish dotless i).
        if (MapUtils.getMap(AdAdapterConfig.vendors, name.toLowerCase(Locale.ENGLISH)) == null) {
            return null;
        }
        try {
            // For vendor "Foo" this loads net.vallara.ads.adadapter.FooAd.FooAd. That class needs
            // a public constructor taking AdVendorConfig.
            Class<?> clazz = Class.forName("net.vallara.ads.adadapter." + name + "Ad." + name + "Ad");
            return (BaseSplashAd) clazz.getConstructor(AdVendorConfig.class).newInstance(config);
        } catch (Exception e) {
            Logger.warn("AcbSplashAd", "create " + name + " failed: " + e);
            return null;
        }
    }

    /** Ends the splash with the error; the listener hears only the first end. */
    public void fail(AcbError error) {
        // Once finished, a later failure or timeout is ignored.
        if (finished) {
            return;
        }
        finished = true;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        listener.onFailed(error);
    }

    @Override
    public void onAdDisplayed(BaseSplashAd ad) {
        // A display reported after the splash has ended is not passed on.
        if (finished) {
            return;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // finished stays false here, so the dismissal that follows still reaches the listener.
        listener.onShown(ad);
    }

    @Override
    public void onAdClicked(BaseSplashAd ad) {
    }

    @Override
    public void onAdDismissed(BaseSplashAd ad) {
        if (finished) {
            return;
        }
        // Dismissal ends the splash, so a later failure or timeout is ignored.
        finished = true;
        listener.onDismissed(ad);
    }

    @Override
    public void onAdFailed(AcbError error) {
        // index still points at the failed vendor, because load() returned from inside its loop.
        Logger.warn("AcbSplashAd", "vendor " + vendorConfigs.get(index).vendor.name + " failed: " + error);
        // Past the last vendor, load() ends the splash with a failure.
        load(index + 1);
    }

    /**
     * Ends a splash load that took longer than its pool allows.
     */
    public static final class LoadTimeout implements Runnable {

        private final SplashAd splash;

        public LoadTimeout(SplashAd splash) {
            this.splash = splash;
        }

        @Override
        public void run() {
            // Goes through fail(), so it does nothing once the splash has already ended.
            splash.fail(AdErrors.create(4));
        }
    }
}

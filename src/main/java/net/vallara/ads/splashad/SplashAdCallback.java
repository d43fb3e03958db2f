package net.vallara.ads.splashad;

import net.vallara.ads.base.BaseSplashAd;
import net.vallara.error.AcbError;

/**
 * Told of the splash ad: it shows, it fails (every vendor of the pool failed, or time ran out),
 * it is dismissed.
 */
public interface SplashAdCallback {
    /**
     * The listener hears at most one of onFailed and onDismissed.
     */
    void onShown(BaseSplashAd ad);

    void onFailed(AcbError error);

    void onDismissed(BaseSplashAd ad);
}

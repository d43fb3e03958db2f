/*
 * Base class for interstitial ads. A subclass implements show and calls notifyShown and
 * notifyClosed from the vendor's callbacks, and each of those passes the event to the listener the
 * app has set.
 */
package net.vallara.ads.base;

/**
 * 插屏广告。 The vendor ad's shown and closed callbacks reach the app's listener.
 */
public abstract class BaseInterstitialAd extends Ad {

    public interface InterstitialAdListener {
        void onDisplayed();

        void onClosed();
    }

    /**
     * Set by the app; while it is null, the shown and closed events are dropped.
     */
    public InterstitialAdListener listener;

    protected BaseInterstitialAd(AdVendorConfig config) {
        super(config);
    }

    public abstract void show();

    protected void notifyShown() {
        if (listener != null) {
            listener.onDisplayed();
        }
    }

    protected void notifyClicked() {
    }

    protected void notifyClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }
}

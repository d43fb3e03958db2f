package net.vallara.ads.base;

/**
 * 激励视频广告。 show() asks the vendor to play it; the vendor's callbacks come back through
 * report*, which tell the app's listener.
 */
public abstract class BaseRewardedAd extends Ad {

    public interface RewardedAdListener {
        void onRewarded();

        void onClosed();

        void onDisplayed();
    }

    public RewardedAdListener listener;

    protected BaseRewardedAd(AdVendorConfig config) {
        super(config);
    }

    public final void show() {
        onShow();
    }

    protected abstract void onShow();

    protected void reportDisplayed() {
        onAdImpression();
        if (listener != null) {
            listener.onDisplayed();
        }
    }

    protected void reportClicked() {
    }

    protected void reportRewarded() {
        if (listener != null) {
            listener.onRewarded();
        }
    }

    protected void reportClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }
}

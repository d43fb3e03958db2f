package net.vallara.ads.base;

import com.google.gson.JsonObject;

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
    /** Whether the video plays without sound; the app asks for it before show. */
    protected boolean muted;

    protected BaseRewardedAd(AdVendorConfig config) {
        super(config);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** What the ad tells of itself for the Trident log. */
    public JsonObject getMeta() {
        // Always holds ad_info.
        JsonObject meta = new JsonObject();
        meta.addProperty("ad_info", getAdinfo());
        return meta;
    }

    /**
     * Final, so every show goes through here, while subclasses play the ad in onShow.
     */
    public final void show() {
        onShow();
    }

    protected abstract void onShow();

    protected void reportDisplayed() {
        // The impression is recorded before the listener is told, and is recorded even when no
        // listener is set.
        onAdImpression();
        if (listener != null) {
            listener.onDisplayed();
        }
    }

    /**
     * Clicks go nowhere, because RewardedAdListener has no click callback.
     */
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

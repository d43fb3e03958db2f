package net.vallara.ads.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * 广告：加载出的一条广告，放在广告位的 inventory 中。 It expires expireMinutes after loading, as
 * its vendor config says (never when that is 0 or less).
 */
public abstract class Ad {

    public interface ExpireListener {
        void onExpired(Ad ad);
    }

    public interface CacheExpireListener {
        void onCacheExpired(Ad ad);
    }

    public interface ShownListener {
        void onShown();
    }

    /**
     * Expiry callbacks always run on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    protected final AdVendorConfig config;
    private final long expiredTime;
    private ExpireListener expireListener;
    private CacheExpireListener cacheExpireListener;
    private String uiTag;
    private boolean released;
    public ShownListener shownListener;

    private final Runnable expireRunnable = new Runnable() {
        @Override
        public void run() {
            // Read into a local so the null check and the call use the same listener.
            ExpireListener listener = expireListener;
            if (listener != null) {
                listener.onExpired(Ad.this);
            }
        }
    };

    protected Ad(AdVendorConfig config) {
        this.config = config;
        // expireMinutes of 0 or less never expires. 30 gives 1,800,000 ms after construction; the
        // 60000L keeps the product a long.
        this.expiredTime = config.expireMinutes > 0
                ? System.currentTimeMillis() + config.expireMinutes * 60000L : Long.MAX_VALUE;
    }

    public AdVendorConfig getVendorConfig() {
        return config;
    }

    public AdVendorConfig.Vendor getVendor() {
        return config.vendor;
    }

    public float getCpm() {
        return config.cpm;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiredTime;
    }

    /**
     * The listener hears once the ad expires; null stops it.
     */
    public void setAdExpireListener(ExpireListener listener) {
        this.expireListener = listener;
        // Any pending expiry is dropped first, so only the latest listener hears it, at most once.
        MAIN_HANDLER.removeCallbacks(expireRunnable);
        if (listener != null && expiredTime != Long.MAX_VALUE) {
            // An ad already past expiry is reported on the next main-loop turn, with delay 0.
            MAIN_HANDLER.postDelayed(expireRunnable, Math.max(0, expiredTime - System.currentTimeMillis()));
        }
    }

    public void setAdCacheExpireListener(CacheExpireListener listener) {
        this.cacheExpireListener = listener;
    }

    public Activity getLoadActivity() {
        return null;
    }

    public String getPackageName() {
        return null;
    }

    public void setUITag(String uiTag) {
        this.uiTag = uiTag;
    }

    public String getAdinfo() {
        // With a tag set, " ui=<tag>" is appended.
        return config.describe() + (uiTag == null ? "" : " ui=" + uiTag);
    }

    /** The view an express ad view shows for this ad; null for ads that have none. */
    public View getExpressView(Context context) {
        return null;
    }

    public void preLoadIcon() {
    }

    public void preLoadImage() {
    }

    /**
     * Hook for the format bases: the vendor counted an impression.
     */
    protected void onAdImpression() {
        ShownListener listener = shownListener;
        if (listener != null) {
            listener.onShown();
        }
    }

    /**
     * Releases once; the vendor ad frees its resources in doRelease.
     */
    public void release() {
        // A second call does nothing, so doRelease runs at most once.
        if (released) {
            return;
        }
        released = true;
        // The listeners and the pending expiry are cleared before doRelease, so a released ad
        // reports no expiry.
        expireListener = null;
        cacheExpireListener = null;
        MAIN_HANDLER.removeCallbacks(expireRunnable);
        doRelease();
    }

    protected void doRelease() {
    }
}

/*
 * Creates an express banner view for a placement, gives it a fixed custom layout and show/hide
 * listeners, and loads ads into it on request. loadAd starts at most one prepare at a time and
 * reports each result through loadListener. onShow logs impression events, while onHide logs the
 * event named by the three analytics fields only when all three are set. adContainer and the two
 * notification listener fields are stored but not used by the code here.
 */
package com.norsalix.game.colorfy.framework.ads;

import android.text.TextUtils;
import android.widget.FrameLayout;

import com.ihs.commons.logging.Logger;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.framework.analytics.AdAnalytics;
import com.norsalix.game.colorfy.framework.config.AutopilotHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps one express banner view in a fixed custom layout. loadListener must be set before loadAd,
 * because the load callbacks call it without a null check.
 */
public final class BannerAd {
    /**
     * Incremented only when the app runs in debugging mode, and the running count is logged each
     * time.
     */
    public static int instanceCount;
    public com.ihs.commons.notification.NotificationListener resumeListener;
    public com.ihs.commons.notification.NotificationListener foregroundListener;
    net.vallara.ads.expressad.ExpressAdView.PrepareCallback prepareCallback;
    String analyticsEvent;
    String analyticsKey;
    String analyticsValue;
    public BannerLoadListener loadListener;
    public FrameLayout adContainer;
    public net.vallara.ads.expressad.ExpressAdView expressAdView;

    public BannerAd(final String expressAdPlacementName, final FrameLayout adContainer) {
        if (com.ihs.app.framework.AppContextHolder.isDebugging) {
            ++BannerAd.instanceCount;
            Logger.debug("jsmith", "CGExpressAds add AD   count == " + BannerAd.instanceCount);
        }
        this.adContainer = adContainer;
        // The placement name passed in selects which express ads the view loads.
        this.expressAdView = new net.vallara.ads.expressad.ExpressAdView(com.ihs.app.framework.AppContextHolder.getContext(), expressAdPlacementName);
        // The view is created from the application context returned by
        // AppContextHolder.getContext(), not from an activity.
        this.expressAdView.setAutoSwitchAd(3);
        // The color 0 in ARGB is fully transparent.
        this.expressAdView.setBackgroundColor(0);
        final net.vallara.ads.base.ContainerView.CustomLayout customLayout = new net.vallara.ads.base.ContainerView.CustomLayout(R.layout.cg_express_banner_ad_custom_layout);
        customLayout.titleId = android.support.compat.R.id.title;
        customLayout.actionId = R.id.action;
        customLayout.iconId = android.support.compat.R.id.icon;
        customLayout.bodyId = R.id.content;
        customLayout.choiceId = R.id.choice;
        customLayout.imageId = R.id.primary;
        this.expressAdView.setCustomLayout(customLayout);
        this.expressAdView.setExpressAdViewListener(new net.vallara.ads.expressad.ExpressAdView.ExpressAdViewListener() {
            @Override
            public final void onShow() {
                final Map<String, String> hashMap = new HashMap<>();
                hashMap.put("banner", "onAdShown");
                net.vallara.common.analytics.AnalyticsTracker.logEvent("CG_AD_Banner", hashMap);
                AutopilotHelper.logAppEvent("ad_banner_impression");
                if (AdAvailability.isEnabled()) {
                    AdAvailability.logAdEvent("banner_ad_show");
                }
            }

            @Override
            public final void onHide() {
                // All three analytics fields must be non-empty; if any is missing, the log is
                // skipped.
                if (!TextUtils.isEmpty(BannerAd.this.analyticsEvent) && !TextUtils.isEmpty(BannerAd.this.analyticsKey) && !TextUtils.isEmpty(BannerAd.this.analyticsValue)) {
                    final LinkedHashMap<String, String> map = new LinkedHashMap<>();
                    map.put(BannerAd.this.analyticsKey, BannerAd.this.analyticsValue);
                    AdAnalytics.logEvent(BannerAd.this.analyticsEvent, map);
                }
            }
        });
    }

    /**
     * Does nothing if the view reports hasPendingAd() true, or while an earlier load is still
     * waiting for its result. Either result clears prepareCallback, which allows the next load.
     */
    public final void loadAd() {
        if (this.expressAdView.hasPendingAd()) {
            return;
        }
        if (this.prepareCallback != null) {
            return;
        }
        this.prepareCallback = new net.vallara.ads.expressad.ExpressAdView.PrepareCallback() {
            @Override
            public final void onPrepared() {
                // loadListener runs before prepareCallback is cleared, so a loadAd call made from
                // inside onLoadFinished returns early and starts nothing.
                BannerAd.this.loadListener.onLoadFinished(true);
                BannerAd.this.prepareCallback = null;
            }

            @Override
            public final void onPrepareFailed() {
                BannerAd.this.loadListener.onLoadFinished(false);
                BannerAd.this.prepareCallback = null;
            }
        };
        this.expressAdView.prepareAd(this.prepareCallback);
    }

    public interface BannerLoadListener {
        /**
         * loadResult is true when the prepare succeeded and false when it failed.
         */
        void onLoadFinished(final boolean loadResult);
    }
}

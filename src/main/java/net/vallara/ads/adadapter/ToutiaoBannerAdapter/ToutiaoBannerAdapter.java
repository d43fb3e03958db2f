/*
 * Adapter that loads Toutiao banners. onLoad reads the current activity and the configured app
 * name and id, then runs a chain of checks and reports only the first failure. If all pass, it
 * builds an AdSlot on the main thread from the first placement and an image size derived from the
 * banner size, and requests a banner. A loaded banner is wrapped in ToutiaoBannerAd and passed to
 * notifyLoaded as a one-item list. SDK setup is handed to ToutiaoAdCommon, and readiness follows
 * whether that setup has finished.
 */
package net.vallara.ads.adadapter.ToutiaoBannerAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTBannerAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ToutiaoAdCommon;
import net.vallara.VallaRa;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorFilter;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.base.BannerConfig;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.thread.ThreadHandlers;

public class ToutiaoBannerAdapter extends BaseAdAdapter {

    public ToutiaoBannerAdapter(Context context, AdVendorConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

    public static void initializeSDK(Application application, Runnable callback) {
        // Hands setup to ToutiaoAdCommon, passing the callback and the main handler.
        ToutiaoAdCommon.initialize(callback, ThreadHandlers.getInstance().mainHandler);
    }

    @Override
    public final boolean isReady() {
        // Readiness follows the shared SDK init state, not any loaded banner.
        return ToutiaoAdCommon.isAlreadyInit();
    }
    
    @Override
    public final void configure() {
        config.setDefaults(100, 5);
    }

    @Override
    public final void onLoad() {
        VallaRa.ActivityMonitor.ensureInitialized();
        final Activity activity = VallaRa.ActivityMonitor.getCurrentActivity();
        final String appName = AppConfig.getString("", new String[]{"adAdapter", "toutiaobanner", "appname"});
        final String appId = AppConfig.getString("", new String[]{"adAdapter", "toutiaobanner", "appid"});

        // A null activity fails first, then app id, app name, placements and the vendor filter.
        // The app id, app name and placement failures share one error code.
        if (activity == null) {
            Logger.e("Toutiao Banner Adapter must have activity");
            notifyFailed(AdErrors.create(23));
        } else if (TextUtils.isEmpty(appId)) {
            Logger.warn("Toutiao Banner Adapter onLoad() must have appId");
            notifyFailed(AdErrors.create(15));
        } else if (TextUtils.isEmpty(appName)) {
            Logger.warn("Toutiao Banner Adapter onLoad() must have appName");
            notifyFailed(AdErrors.create(15));
        } else if (config.placementIds.length <= 0) {
            Logger.warn("Toutiao Banner Adapter onLoad() must have plamentId");
            notifyFailed(AdErrors.create(15));
        } else if (!AdVendorFilter.isEnabled(context, config)) {
            notifyFailed(AdErrors.create(14));
        } else {
            ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Config must be a BannerConfig, or these casts throw inside the posted
                    // runnable.
                    int w = ((BannerConfig)config).getSize().width;
                    int h = ((BannerConfig)config).getSize().height;
                    // 16:9 banners ask for a larger image, everything else uses the standard banner size
                    int imageWidth = 640;
                    int imageHeight = 100;
                    // For example, a 16 by 9 size requests 690x388 images, while 320 by 50 or any
                    // other size requests 640x100.
                    if (w == 16 && h == 9) {
                        imageWidth = 690;
                        imageHeight = 388;
                    }
                    TTAdManager ttManager = TTAdSdk.getAdManager();
                    TTAdNative ttAdNative = ttManager.createAdNative(activity);
                    // Only the first placement id is requested, with deep links enabled.
                    AdSlot adSlot = new AdSlot.Builder().setCodeId(config.placementIds[0]).setSupportDeepLink(true).setImageAcceptedSize(imageWidth, imageHeight).build();
                    ttAdNative.loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {

                        @Override
                        public void onBannerAdLoad(TTBannerAd ttBannerAd) {
                            // A null banner returns without any notify call, so the request ends
                            // with neither success nor failure.
                            if (ttBannerAd == null)
                                return;
                            List ads;
                            ads = new ArrayList<>();
                            ads.add(new ToutiaoBannerAd(config, ttBannerAd));
                            notifyLoaded(ads);
                         }

                        @Override
                        public void onError(int code, String message) {
                            Logger.e("Toutiao Banner onError ====> errorCode = " + code + " errorMsg = " + message);
                            // Only the SDK message goes into the error; the numeric code appears
                            // only in the log line above.
                            notifyFailed(AdErrors.fromVendor("ToutiaoBanner", message));
                        }
                    });
                }
            });
        }
    }
}

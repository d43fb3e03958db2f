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

import net.vallara.ads.adadapter.ToutiaoSdk;
import net.vallara.ads.base.Activities;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdErrorInfo;
import net.vallara.ads.base.AdValidator;
import net.vallara.ads.base.AppConfig;
import net.vallara.ads.base.BannerConfig;
import net.vallara.ads.common.i.Logger;
import net.vallara.ads.common.i.Threads;
import net.vallara.core.Sdk;

public class ToutiaoBannerAdapter extends AdAdapter {

    public ToutiaoBannerAdapter(Context context, AdConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

    public static void initializeSDK(Application application, Runnable callback) {
        ToutiaoSdk.initialize(callback, Threads.MainHandler.getInstance().handler);
    }

    @Override
    public final boolean isSupported() {
        return ToutiaoSdk.isReady();
    }
    
    @Override
    public final void configure() {
        config.setLimits(100, 5);
    }

    @Override
    public final void load() {
        Sdk.ensureInitialized();
        final Activity activity = Activities.getCurrentActivity();
        final String appName = AppConfig.Values.getString("", new String[]{});
        final String appId = AppConfig.Values.getString("", new String[]{});

        if (activity == null) {
            Logger.e("Toutiao Banner Adapter must have activity");
            fail(AdErrorInfo.of(23));
        } else if (TextUtils.isEmpty(appId)) {
            Logger.w("Toutiao Banner Adapter onLoad() must have appId");
            fail(AdErrorInfo.of(15));
        } else if (TextUtils.isEmpty(appName)) {
            Logger.w("Toutiao Banner Adapter onLoad() must have appName");
            fail(AdErrorInfo.of(15));
        } else if (config.placementIds.length <= 0) {
            Logger.w("Toutiao Banner Adapter onLoad() must have plamentId");
            fail(AdErrorInfo.of(15));
        } else if (!AdValidator.isAllowed(context, config.vendorKey)) {
            fail(AdErrorInfo.of(14));
        } else {
            Threads.MainHandler.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    int w = ((BannerConfig)config).getSize().width;
                    int h = ((BannerConfig)config).getSize().height;
                    // 16:9 banners ask for a larger image, everything else uses the standard banner size
                    int imageWidth = 640;
                    int imageHeight = 100;
                    if (w == 16 && h == 9) {
                        imageWidth = 690;
                        imageHeight = 388;
                    }
                    TTAdManager ttManager = TTAdSdk.getAdManager();
                    TTAdNative ttAdNative = ttManager.createAdNative(activity);
                    AdSlot adSlot = new AdSlot.Builder().setCodeId(config.placementIds[0]).setSupportDeepLink(true).setImageAcceptedSize(imageWidth, imageHeight).build();
                    ttAdNative.loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {

                        @Override
                        public void onBannerAdLoad(TTBannerAd ttBannerAd) {
                            if (ttBannerAd == null)
                                return;
                            List ads;
                            ads = new ArrayList<>();
                            ads.add(new ToutiaoBannerAd(config, ttBannerAd));
                            onAdsLoaded(ads);
                         }

                        @Override
                        public void onError(int code, String message) {
                            Logger.e("Toutiao Banner onError ====> errorCode = " + code + " errorMsg = " + message);
                            fail(AdErrorInfo.of("ToutiaoBanner", message));
                        }
                    });
                }
            });
        }
    }
}

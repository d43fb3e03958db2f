/*
 * Loads a Toutiao splash ad into a caller-supplied container and reports failure, display, click
 * and dismissal to the base splash class. It first checks that an app id, an app name and a
 * placement are configured. On the main thread it runs the shared Toutiao setup, requests the ad
 * sized to the activity's screen and, once the ad arrives, adds its view to the container. Skip
 * and time-over both count as dismissal, and a load that times out is reported as a vendor
 * failure.
 */
package net.vallara.ads.adadapter.ToutiaoSplashAd;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import net.vallara.ads.adadapter.ToutiaoAdCommon;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.BaseSplashAd;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.thread.ThreadHandlers;
import net.vallara.ads.common.utils.Logger;

public class ToutiaoSplashAd extends BaseSplashAd {
    public ToutiaoSplashAd(AdVendorConfig adConfig) {
        super(adConfig);
    }

    @Override
    public void onLoad(final Activity activity, final ViewGroup viewGroup) {
        // The app id and app name are only checked for being non-empty here; neither is passed to
        // the SDK.
        String appId = AppConfig.getString("", new String[]{"adAdapter", "toutiaosplash", "appid"});
        String appName = AppConfig.getString("", new String[]{"adAdapter", "toutiaosplash", "appname"});
        // All three config checks fail with error 15; the first missing value is the one that gets
        // logged.
        if (TextUtils.isEmpty(appId)) {
            Logger.d("Toutiao Splash Adapter onLoad() must have appId");
            notifyFailed(AdErrors.create(15));
        } else if (TextUtils.isEmpty(appName)) {
            Logger.d("Toutiao Splash Adapter onLoad() must have appName");
            notifyFailed(AdErrors.create(15));
        } else if (this.config.placementIds.length <= 0) {
            Logger.d("Toutiao Splash Adapter onLoad() must have plamentId");
            notifyFailed(AdErrors.create(15));
        } else {
            // activity and viewGroup are captured here and used on the main thread after onLoad
            // has returned.
            ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
                public final void run() {
                    // Called with no callback or handler, and the result is read straight
                    // afterwards; if isAlreadyInit is false, the load ends with notInitialized for
                    // this vendor.
                    ToutiaoAdCommon.initialize(null, null);
                    Logger.d("ToutiaoAdCommon.isAlreadyInit()   " + ToutiaoAdCommon.isAlreadyInit());
                    if (!ToutiaoAdCommon.isAlreadyInit()) {
                        ToutiaoSplashAd.this.notifyFailed(AdErrors.notInitialized(ToutiaoSplashAd.this.config.vendor.name));
                        return;
                    }
                    // The requested image size is the activity's full pixel size, for example 1080
                    // by 1920 on a 1080×1920 portrait screen.
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    int width = displayMetrics.widthPixels;
                    int height = displayMetrics.heightPixels;
                    // Only the first placement id is used; the trailing 2000 is the timeout given
                    // to the SDK, after which onTimeout is called.
                    TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(new AdSlot.Builder().setCodeId(ToutiaoSplashAd.this.config.placementIds[0]).setImageAcceptedSize(width, height).setSupportDeepLink(true).build(), new TTAdNative.SplashAdListener() {

                        @Override // com.bytedance.sdk.openadsdk.TTAdNative.SplashAdListener
                        public final void onError(int errorCode, String errorMsg) {
                            Logger.e("Toutiao Interstitial onError ====> errorCode = " + errorCode + " errorMsg = " + errorMsg);
                            // The error code is only logged; the failure carries just the vendor
                            // message.
                            ToutiaoSplashAd.this.notifyFailed(AdErrors.fromVendor("ToutiaoSplash", errorMsg));
                        }

                        @Override // com.bytedance.sdk.openadsdk.TTAdNative.SplashAdListener
                        public final void onSplashAdLoad(TTSplashAd splashAd) {
                            // The splash view is placed in the caller's container before the
                            // interaction listener is attached.
                            viewGroup.addView(splashAd.getSplashView());
                            splashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {

                                @Override // com.bytedance.sdk.openadsdk.TTSplashAd.AdInteractionListener
                                public final void onAdSkip() {
                                    // A skip and a finished countdown are both reported as the
                                    // same dismissal.
                                    ToutiaoSplashAd.this.notifyAdDissmissed(ToutiaoSplashAd.this);
                                }

                                @Override // com.bytedance.sdk.openadsdk.TTSplashAd.AdInteractionListener
                                public final void onAdTimeOver() {
                                    ToutiaoSplashAd.this.notifyAdDissmissed(ToutiaoSplashAd.this);
                                }

                                @Override // com.bytedance.sdk.openadsdk.TTSplashAd.AdInteractionListener
                                public final void onAdClicked(View view, int type) {
                                    // The clicked view and the interaction type are ignored.
                                    ToutiaoSplashAd.this.notifyAdClicked(ToutiaoSplashAd.this);
                                }

                                @Override // com.bytedance.sdk.openadsdk.TTSplashAd.AdInteractionListener
                                public final void onAdShow(View view, int type) {
                                    ToutiaoSplashAd.this.notifyAdDisplayed(ToutiaoSplashAd.this);
                                }
                            });
                        }

                        @Override // com.bytedance.sdk.openadsdk.TTAdNative.SplashAdListener
                        public final void onTimeout() {
                            Logger.e("Toutiao Interstitial onError ====> errorMsg = Timeout");
                            // A timeout is reported as a vendor failure with its own message, not
                            // as a separate error code.
                            ToutiaoSplashAd.this.notifyFailed(AdErrors.fromVendor("ToutiaoSplash", "Time out"));
                        }
                    }, 2000);
                }
            });
        }
    }
}

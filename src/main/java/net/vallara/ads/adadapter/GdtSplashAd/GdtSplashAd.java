/*
 * Splash ad that loads straight into the given container. It reads the app id and the first
 * placement and builds a SplashAD with them. The SDK listener's dismiss, no-ad, present and click
 * events map to the base splash notifications. The SplashAD instance is not kept, so its listener
 * is the only link back to this object.
 */
package net.vallara.ads.adadapter.GdtSplashAd;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.BaseSplashAd;
import net.vallara.ads.base.config.AppConfig;

public class GdtSplashAd extends BaseSplashAd {

    public GdtSplashAd(final AdVendorConfig config) {
        super(config);
    }

    @Override
    public void onLoad(Activity activity, ViewGroup viewGroup) {
        String appId = AppConfig.getString("", new String[]{"adAdapter", "gdtsplash", "appid"});
        // Only the first placement id is used, and an empty list becomes an empty string so the
        // check below rejects it.
        String posId = getVendorConfig().placementIds.length > 0 ? getVendorConfig().placementIds[0] : "";

        // A missing app id and a missing placement report the same error code and skip the SDK
        // call.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
            notifyFailed(AdErrors.create(15));
            return;
        }

        new SplashAD(activity, viewGroup, appId, posId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                notifyAdDissmissed(GdtSplashAd.this);
            }

            @Override
            public void onNoAD(AdError error) {
                // A null error still reports a failure, with a fixed message in place of the
                // vendor code and text.
                String msg;
                if (error == null) {
                    msg = "Gdt Error null";
                } else {
                    msg = "Gdt Error code " + error.getErrorCode() + " Error msg " + error.getErrorMsg();
                }
                notifyFailed(AdErrors.fromVendor("GdtSplash", msg));
            }

            @Override
            public void onADPresent() {
                notifyAdDisplayed(GdtSplashAd.this);
            }

            @Override
            public void onADClicked() {
                notifyAdClicked(GdtSplashAd.this);
            }

            // Ticks and exposure are ignored; display is reported from onADPresent instead.
            @Override
            public void onADTick(long l) {

            }

            @Override
            public void onADExposure() {

            }
        }, 0);

    }
}

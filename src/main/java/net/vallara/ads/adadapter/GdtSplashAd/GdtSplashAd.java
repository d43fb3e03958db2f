package net.vallara.ads.adadapter.GdtSplashAd;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdErrorInfo;
import net.vallara.ads.base.SplashAdapter;
import net.vallara.ads.common.i.ConfigStore;
import net.vallara.ads.core.SdkConfig;

public class GdtSplashAd extends SplashAdapter {

    public GdtSplashAd(final AdConfig config) {
        super(config);
    }

    @Override
    public void onLoad(Activity activity, ViewGroup viewGroup) {
        String appId = ConfigStore.getString(SdkConfig.config, "", new String[]{"gdtsplash", "appid"});
        String posId = getVendorConfig().placementIds[0];

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
            notifyFailed(AdErrorInfo.of(15));
            return;
        }

        new SplashAD(activity, viewGroup, appId, posId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                notifyAdDissmissed(GdtSplashAd.this);
            }

            @Override
            public void onNoAD(AdError error) {
                String msg;
                if (error == null) {
                    msg = "Gdt Error null";
                } else {
                    msg = "Gdt Error code " + error.getErrorCode() + " Error msg " + error.getErrorMsg();
                }
                notifyFailed(AdErrorInfo.of("GdtSplash", msg));
            }

            @Override
            public void onADPresent() {
                notifyAdDisplayed(GdtSplashAd.this);
            }

            @Override
            public void onADClicked() {
                notifyAdClicked(GdtSplashAd.this);
            }

            @Override
            public void onADTick(long l) {

            }

            @Override
            public void onADExposure() {

            }
        }, 0);

    }
}

package net.vallara.ads.adadapter.GdtInterstitialAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;

import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdUtils;
import net.vallara.ads.base.BaseAdapter;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.HandlerManager;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.interstitialad.InterstitialAdManager;

public class GdtInterstitialAdapter extends BaseAdapter {
    private GdtInterstitialAd gdtAd;
    private InterstitialAD interstitialAD;

    public GdtInterstitialAdapter(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            Logger.warn("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }

    @Override
    public void configure() {
        adConfig.setDefaults(100, 5);
    }

    @Override
    public void onLoad() {
        InterstitialAdManager.init();
        final Activity activity = InterstitialAdManager.getActivity();
        final String appId = AppConfig.getString("", new String[]{});
        if (activity == null) {
            Logger.error("Gdt Interstitial Adapter onLoad() must have activity");
            notifyFailed(AdErrors.fromCode(23));
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            Logger.warn("Gdt Interstitial Adapter onLoad() must have appId");
            notifyFailed(AdErrors.fromCode(15));
            return;
        }
        if (adConfig.placementIds.length <= 0) {
            Logger.warn("Gdt Interstitial Adapter onLoad() must have plamentId");
            notifyFailed(AdErrors.fromCode(15));
            return;
        }

        if (!AdUtils.isConfigValid(context, adConfig.config)) {
            notifyFailed(AdErrors.fromCode(14));
            return;
        }

        // The GDT ad is created and loaded on the shared handler's thread
        HandlerManager.Holder.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                interstitialAD = new InterstitialAD(activity, appId, adConfig.placementIds[0]);
                interstitialAD.setADListener(new AbstractInterstitialADListener() {
                    @Override
                    public void onADReceive() {
                        gdtAd = new GdtInterstitialAd(adConfig, interstitialAD, activity);
                        ArrayList adsList = new ArrayList<>();
                        adsList.add(gdtAd);
                        notifyLoaded(adsList);
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        String error;
                        if (adError == null) {
                            error = "Gdt Error null";
                        } else {
                            error = "Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg();
                        }
                        notifyFailed(AdErrors.fromVendor("GdtInterstitial", error));
                    }
                });
                interstitialAD.loadAD();
            }
        });
    }

    @Override
    public boolean isLoadable() {
        return true;
    }
}

/*
 * Loads one GDT interstitial ad and hands it to the ad framework wrapped in a GdtInterstitialAd.
 * onLoad checks, in order, for an activity from InterstitialAdManager, a configured app id, at
 * least one placement id and the vendor filter. Each failed check ends the load through
 * notifyFailed with an AdErrors code: 23, 15, 15 and 14. Otherwise it posts the creation and
 * loading of an InterstitialAD for the first placement. A temporary load listener then reports
 * either the wrapped ad or a vendor error.
 */
package net.vallara.ads.adadapter.GdtInterstitialAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorFilter;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.thread.ThreadHandlers;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.interstitialad.InterstitialAdManager;

public class GdtInterstitialAdapter extends BaseAdAdapter {
    private GdtInterstitialAd gdtAd;
    private InterstitialAD interstitialAD;

    public GdtInterstitialAdapter(Context context, AdVendorConfig adConfig) {
        super(context, adConfig);
    }

    /**
     * Returns false only below API level 9; the context argument is not read.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            Logger.warn("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }

    @Override
    public void configure() {
        config.setDefaults(100, 5);
    }

    @Override
    public void onLoad() {
        // The manager is initialised before its activity is read; a null activity ends the load
        // with error 23.
        InterstitialAdManager.init();
        final Activity activity = InterstitialAdManager.getActivity();
        // Reads the adAdapter/gdtinterstitial/appid setting with "" as default, so a missing key
        // fails the isEmpty check below.
        final String appId = AppConfig.getString("", new String[]{"adAdapter", "gdtinterstitial", "appid"});
        if (activity == null) {
            Logger.error("Gdt Interstitial Adapter onLoad() must have activity");
            notifyFailed(AdErrors.create(23));
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            Logger.warn("Gdt Interstitial Adapter onLoad() must have appId");
            notifyFailed(AdErrors.create(15));
            return;
        }
        // Only placementIds[0] is used later; any further ids are ignored.
        if (config.placementIds.length <= 0) {
            Logger.warn("Gdt Interstitial Adapter onLoad() must have plamentId");
            notifyFailed(AdErrors.create(15));
            return;
        }

        if (!AdVendorFilter.isEnabled(context, config)) {
            notifyFailed(AdErrors.create(14));
            return;
        }

        // The GDT ad is created and loaded on the shared handler's thread
        ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                interstitialAD = new InterstitialAD(activity, appId, config.placementIds[0]);
                // This listener only covers loading: GdtInterstitialAd's constructor calls
                // setADListener again, so after onADReceive the display callbacks go to the
                // wrapper instead.
                interstitialAD.setADListener(new AbstractInterstitialADListener() {
                    @Override
                    public void onADReceive() {
                        gdtAd = new GdtInterstitialAd(config, interstitialAD, activity);
                        ArrayList adsList = new ArrayList<>();
                        adsList.add(gdtAd);
                        // The loaded list always holds exactly one ad.
                        notifyLoaded(adsList);
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        String error;
                        // A null adError is turned into a fixed message rather than being
                        // dereferenced.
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

    /**
     * Returns true unconditionally, whether or not a load has succeeded.
     */
    @Override
    public boolean isReady() {
        return true;
    }
}

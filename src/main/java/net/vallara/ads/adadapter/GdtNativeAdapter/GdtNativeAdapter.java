/*
 * Loads one GDT native ad and hands it to the framework wrapped in a GdtNativeAd. onLoad checks
 * for a configured app id, at least one placement id and the vendor filter, failing with AdErrors
 * 15, 15 and 14. Otherwise it posts the creation of a NativeAD for the first placement and
 * requests one ad. The listener wraps the first loaded data ref and calls notifyLoaded. Errors,
 * empty lists, a null first entry and no-ad all end in notifyFailed with a vendor error. Unlike
 * the interstitial adapter, it needs no activity and uses the adapter's context.
 */
package net.vallara.ads.adadapter.GdtNativeAdapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorFilter;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.thread.ThreadHandlers;
import net.vallara.ads.common.utils.Logger;

public class GdtNativeAdapter extends BaseAdAdapter {
    private GdtNativeAd gdtAd;
    private NativeAD nativeAD;

    public GdtNativeAdapter(Context context, AdVendorConfig adConfig) {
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
        // Reads the adAdapter/gdtnative/appid setting with "" as default, so a missing key fails
        // the isEmpty check.
        final String appId = AppConfig.getString("", new String[]{"adAdapter", "gdtnative", "appid"});
        if (TextUtils.isEmpty(appId)) {
            Logger.warn("Gdt Native Adapter onLoad() must have appId");
            notifyFailed(AdErrors.create(15));
            return;
        }
        // Only placementIds[0] is passed to NativeAD; any further ids are ignored.
        if (config.placementIds.length <= 0) {
            Logger.warn("Gdt Native Adapter onLoad() must have plamentId");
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
                nativeAD = new NativeAD(context, appId, config.placementIds[0], new NativeAD.NativeAdListener() {
                    @Override
                    public void onADError(NativeADDataRef aDDataRef, AdError adError) {
                        Logger.debug("GdtNativeAdapter", "=onAdLoadFailed");
                        // Reports only the SDK message, not the error code, and ignores the
                        // failing data ref.
                        notifyFailed(AdErrors.fromVendor("GdtNative", adError.getErrorMsg()));
                    }

                    @Override
                    public void onADLoaded(List<NativeADDataRef> arrayList) {
                        // A null or empty result fails with an empty vendor message.
                        if (arrayList == null || arrayList.isEmpty()) {
                            notifyFailed(AdErrors.fromVendor("GdtNative", ""));
                            return;
                        }
                        // Only the first entry is wrapped; loadAD(1) below asks for a single ad.
                        NativeADDataRef adRef = arrayList.get(0);
                        if (adRef != null) {
                            gdtAd = new GdtNativeAd(config, adRef);
                            ArrayList adsList = new ArrayList<>();
                            adsList.add(gdtAd);
                            notifyLoaded(adsList);
                            return;
                        }
                        notifyFailed(AdErrors.fromVendor("GdtNative", ""));
                    }

                    // Status changes are not forwarded; GdtNativeAd.getButtonText reads the
                    // current status from the data ref whenever it is called.
                    @Override
                    public void onADStatusChanged(NativeADDataRef aDDataRef) {

                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        String error;
                        if (adError == null) {
                            error = "Gdt Error null";
                        } else {
                            error = "Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg();
                        }
                        notifyFailed(AdErrors.fromVendor("GdtNative", error));
                    }
                });
                // Called after the listener is wired in the constructor, so no load callback can
                // be missed.
                nativeAD.loadAD(1);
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

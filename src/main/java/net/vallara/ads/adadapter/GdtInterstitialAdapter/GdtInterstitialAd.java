/*
 * Wraps an already loaded GDT InterstitialAD so the shared interstitial base class can show and
 * release it. The constructor installs this class's own listener on the SDK object, replacing the
 * one used during loading. That listener turns SDK click, close, exposure and open callbacks into
 * base-class notifications. The receive and no-ad callbacks are only logged, because loading has
 * finished before this wrapper is built. show and doRelease both act on the same SDK object.
 */
package net.vallara.ads.adadapter.GdtInterstitialAdapter;

import android.app.Activity;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.BaseInterstitialAd;
import net.vallara.ads.common.utils.Logger;

public final class GdtInterstitialAd extends BaseInterstitialAd {
    /**
     * Kept in a field so doRelease can drop it after detaching it from the SDK object in the
     * constructor-installed order.
     */
    private AbstractInterstitialADListener adListener = new AbstractInterstitialADListener() {

        @Override
        public void onADClicked() {
            super.onADClicked();
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADClicked");
            notifyClicked();
        }

        @Override
        public void onADClosed() {
            super.onADClosed();
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADClosed");
            notifyClosed();
        }

        @Override
        public void onADExposure() {
            super.onADExposure();
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADExposure");
            // Exposure is reported as an impression, separately from onADOpened, which reports the
            // ad as shown.
            onAdImpression();
        }

        @Override
        public void onADOpened() {
            super.onADOpened();
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADOpened");
            notifyShown();
        }

        @Override
        public void onADReceive() {
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADReceive");
        }

        @Override
        public void onNoAD(AdError adError) {
            Logger.debug("AcbGdtInterstitialAd", "");
        }
    };
    private Activity activity;
    private InterstitialAD interstitialAD;


    /**
     * interstitialAD must be non-null here, since setADListener is called on it before any check.
     */
    public GdtInterstitialAd(AdVendorConfig adConfig, InterstitialAD interstitialAD, Activity activity) {
        super(adConfig);
        this.interstitialAD = interstitialAD;
        this.activity = activity;
        this.interstitialAD.setADListener(adListener);
    }

    @Override
    public void show() {
        if (interstitialAD != null) {
            interstitialAD.show();
        }
    }

    @Override
    public void doRelease() {
        super.doRelease();
        if (interstitialAD != null) {
            // The listener is detached before destroy, so no later SDK callback can reach
            // notifyClosed or the other notifications after release.
            interstitialAD.setADListener(null);
            adListener = null;
            interstitialAD.destroy();
        }
    }

    @Override
    public Activity getLoadActivity() {
        return activity;
    }
}

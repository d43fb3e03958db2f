// Stand-in for the GDT ad SDK (com.qq.e), which no registry serves:
// an interstitial of one placement: loaded blank, shown over the activity in front.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.BlankAds;

/**
 * Loads without any network request and succeeds whenever both ids are non-empty, whereas the real
 * GDT SDK fetches an ad from its servers and can report no fill.
 */
public class InterstitialAD {
    private final Activity activity;
    private final String appId;
    private final String posId;
    private AbstractInterstitialADListener listener;
    private boolean loaded;
    private Dialog dialog;

    public InterstitialAD(Activity activity, String appId, String posId) {
        this.activity = activity;
        this.appId = appId;
        this.posId = posId;
        BlankAds.follow(activity);
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        BlankAds.MAIN.post(() -> {
            AdError error = BlankAds.unfilled(appId, posId);
            loaded = error == null;
            if (listener == null) {
                return;
            }
            if (loaded) {
                listener.onADReceive();
            } else {
                listener.onNoAD(error);
            }
        });
    }

    public void show() {
        if (!loaded || dialog != null) {
            return;
        }
        dialog = BlankAds.showOver(activity, BlankAds.view(activity, posId, v -> {
            if (listener != null) {
                listener.onADClicked();
            }
        }), () -> {
        }, () -> {
            if (listener != null) {
                listener.onADClosed();
            }
        });
        if (listener != null) {
            listener.onADOpened();
            listener.onADExposure();
        }
    }

    public void destroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

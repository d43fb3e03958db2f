// Stand-in for the GDT ad SDK (com.qq.e), which no registry serves:
// what an interstitial reports: loaded or not, and, as it is shown, opened, exposed, clicked
// and closed (those four ignored unless overridden).
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public abstract class AbstractInterstitialADListener {
    public abstract void onADReceive();

    public abstract void onNoAD(AdError error);

    public void onADOpened() {
    }

    public void onADExposure() {
    }

    public void onADClicked() {
    }

    public void onADClosed() {
    }
}

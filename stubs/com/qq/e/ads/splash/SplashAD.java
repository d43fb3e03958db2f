// Stand-in for the GDT ad SDK (com.qq.e), which no registry serves:
// a splash ad of one placement, fetched and shown in its container as it is made: presented and
// exposed, ticking each second, dismissed after PLAY_MILLIS.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.BlankAds;

public class SplashAD {
    private static final long TICK_MILLIS = 1000;

    /** A blank ad needs no fetching, so fetchDelay never runs out. */
    public SplashAD(final Activity activity, final ViewGroup container, String appId, final String posId, final SplashADListener listener, int fetchDelay) {
        BlankAds.MAIN.post(() -> {
            AdError error = BlankAds.unfilled(appId, posId);
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            container.addView(BlankAds.view(activity, posId, v -> listener.onADClicked()),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            listener.onADPresent();
            listener.onADExposure();
            BlankAds.MAIN.post(new Runnable() {
                long left = BlankAds.PLAY_MILLIS;

                @Override
                public void run() {
                    if (left <= 0) {
                        listener.onADDismissed();
                        return;
                    }
                    listener.onADTick(left);
                    left -= TICK_MILLIS;
                    BlankAds.MAIN.postDelayed(this, TICK_MILLIS);
                }
            });
        });
    }
}

// Stand-in for the GDT ad SDK (com.qq.e), which no registry serves:
// a rewarded video of one placement, loaded blank and shown once over the activity in front: shown and
// exposed, then after it has played completed and rewarded, then closed.
package com.qq.e.ads.rewardvideo;

import android.content.Context;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.BlankAds;

public class RewardVideoAD {
    private final Context context;
    private final String appId;
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean loaded;
    private boolean shown;

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
        BlankAds.follow(context);
    }

    public void loadAD() {
        BlankAds.MAIN.post(() -> {
            AdError error = BlankAds.unfilled(appId, posId);
            if (error != null) {
                listener.onError(error);
                return;
            }
            loaded = true;
            shown = false;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean hasShown() {
        return shown;
    }

    public void showAD() {
        if (!loaded || shown) {
            return;
        }
        shown = true;
        BlankAds.showOver(context, BlankAds.view(context, posId, v -> listener.onADClick()), () -> {
            listener.onVideoComplete();
            listener.onReward();
        }, listener::onADClose);
        listener.onADShow();
        listener.onADExpose();
    }
}

// Stand-in for the Toutiao ad SDK (com.bytedance.sdk.openadsdk), which no registry serves:
// a banner ad: its view, with impression and click callbacks.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTBannerAd {
    View getBannerView();

    void setBannerInteractionListener(AdInteractionListener listener);

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }
}

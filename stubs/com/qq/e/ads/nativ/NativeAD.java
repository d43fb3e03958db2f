// Stand-in for the GDT ad SDK (com.qq.e), which no registry serves:
// the native-ad loader of one placement (old API); each ad it loads is blank: title and
// description from the placement and app, a solid image, no app to download.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.BlankAds;

import java.util.ArrayList;
import java.util.List;

public class NativeAD {
    private final String appId;
    private final String posId;
    private final NativeAdListener listener;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD(final int count) {
        BlankAds.MAIN.post(() -> {
            AdError error = BlankAds.unfilled(appId, posId);
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            List<NativeADDataRef> ads = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ads.add(new BlankData());
            }
            listener.onADLoaded(ads);
        });
    }

    /** Exposure and clicks have nowhere to be reported without network. */
    private final class BlankData implements NativeADDataRef {
        @Override
        public String getTitle() {
            return BlankAds.title(posId);
        }

        @Override
        public String getDesc() {
            return "Blank ad of app " + appId;
        }

        @Override
        public String getIconUrl() {
            return BlankAds.IMAGE_URL;
        }

        @Override
        public String getImgUrl() {
            return BlankAds.IMAGE_URL;
        }

        @Override
        public boolean isAPP() {
            return false;
        }

        @Override
        public int getAPPStatus() {
            return 0;
        }

        @Override
        public int getProgress() {
            return 0;
        }

        @Override
        public void onExposured(View view) {
        }

        @Override
        public void onClicked(View view) {
        }
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> ads);

        void onNoAD(AdError error);

        void onADStatusChanged(NativeADDataRef ad);

        void onADError(NativeADDataRef ad, AdError error);
    }
}

// Stand-in for the GDT ad SDK (com.qq.e), which no registry serves:
// the data of one native ad (old API): texts, image URLs, app-download state, and the calls
// that report its exposure and clicks.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {
    String getTitle();

    String getDesc();

    String getIconUrl();

    String getImgUrl();

    boolean isAPP();

    int getAPPStatus();

    int getProgress();

    void onExposured(View view);

    void onClicked(View view);
}

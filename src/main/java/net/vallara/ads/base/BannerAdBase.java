package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

/**
 * Banner ad: the vendor's view, shown by the express ad view.
 */
public abstract class BannerAdBase extends Ad {

    protected BannerAdBase(AdVendorConfig config) {
        super(config);
    }

    public abstract View createView(Context context);

    /**
     * Each call to the express view goes to createView.
     */
    @Override
    public View getExpressView(Context context) {
        return createView(context);
    }

    protected void onAdClick() {
    }
}

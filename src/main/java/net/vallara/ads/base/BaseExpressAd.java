package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

/**
 * An ad drawn by the express ad view from its express config (theme, bubble).
 */
public abstract class BaseExpressAd extends Ad {

    protected BaseExpressAd(ExpressVendorConfig config) {
        super(config);
    }

    @Override
    public ExpressVendorConfig getVendorConfig() {
        // The cast holds as long as config is the ExpressVendorConfig passed to the constructor.
        return (ExpressVendorConfig) config;
    }

    public abstract View getView(Context context);

    @Override
    public View getExpressView(Context context) {
        // The express view of such an ad is its own getView.
        return getView(context);
    }

    /** The wrapped ad was clicked; express ads report no clicks to the app. */
    protected void notifyEvent() {
    }
}

package net.vallara.ads.adadapter.TestVendorAdapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.common.utils.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Vendor "TestVendor" for the tests: records the id it loads and, a moment later as a network
 * would, fills one ad when its entry says "fill": true, else fails.
 */
public class TestVendorAdapter extends BaseAdAdapter {

    /**
     * Every placement id loaded, in order, across all instances. It is static and only ever grows
     * here, so it spans tests unless a test clears it.
     */
    public static final List<String> LOADS = new ArrayList<>();

    public TestVendorAdapter(Context context, AdVendorConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

    @Override
    protected void configure() {
        config.setDefaults(60, 0);
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected void onLoad() {
        // Only the first placement id is recorded.
        LOADS.add(config.placementIds[0]);
        // The result is posted to the main looper, so it arrives after onLoad returns, as a
        // network reply would. A test must run that looper to see it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without "fill": true in the extras, the load fails with a vendor error.
                if (MapUtils.getBoolean(config.extras, false, "fill")) {
                    notifyLoaded(Collections.singletonList(new Ad(config) {
                    }));
                } else {
                    notifyFailed(AdErrors.create(AdErrors.VENDOR_ERROR));
                }
            }
        });
    }
}

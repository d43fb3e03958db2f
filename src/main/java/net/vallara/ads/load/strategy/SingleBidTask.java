/*
 * Creates the ad adapter for one bidding vendor and keeps it in adapter, where BidderTask.cancel
 * reads it. When creation returns null, it hands the failure to a DelayTimer that logs
 * adapter_failed and finishes with error code 11. cancel stops that timer.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.analytics.AnalyticsUtils;
import net.vallara.ads.common.task.DelayTimer;
import net.vallara.ads.common.task.Task;
import net.vallara.ads.common.task.TaskState;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.Logger;

public final class SingleBidTask extends Task {

    BaseAdAdapter adapter;
    /**
     * Debug-only delay in milliseconds before creation; -1 disables it.
     */
    private static int debugDelay = -1;

    private final AdVendorConfig vendor;
    private final Context context;
    private DelayTimer retryTimer;

    public SingleBidTask(Context context, AdVendorConfig vendor) {
        this.vendor = vendor;
        this.context = context;
    }

    @Override
    public final void onStart() {
        Logger.verbose("[SingleBidTask:onStart]  " + vendor.describe());
        // In debug builds with a positive debugDelay, creation waits and is skipped if the task
        // has finished in the meantime.
        if (Logger.isDebug() && debugDelay > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getState() != TaskState.FINISHED) {
                        createAdapter();
                    }
                }
            }, debugDelay);
        } else {
            createAdapter();
        }
    }

    @Override
    public final void cancel() {
        super.cancel();
        // Stops a pending failure report so that a cancelled task does not finish later.
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * BaseAdAdapter.create may return null; on success this method only stores the adapter.
     */
    protected final void createAdapter() {
        adapter = BaseAdAdapter.create(context, vendor);
        if (adapter == null) {
            // The timer is made once, so repeated calls report a single failure.
            if (retryTimer == null) {
                retryTimer = new DelayTimer();
                retryTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<>();
                        params.put("placement_name", vendor.placementName);
                        params.put("vendor", vendor.vendor.name);
                        AnalyticsUtils.putIdParams(params, vendor.placementIds);
                        params.put("reason", "create_adapter_failed");
                        AnalyticsUtils.logEventRepeated("adapter_failed", params, vendor.repeatCount);

                        AcbError error = AdErrors.create(11);
                        Logger.verbose("[SingleBidTask:onStop]  " + vendor.describe() + ", failed:  " + error);
                        onFinish(error);
                    }
                });
            }
            return;
        }
    }
}

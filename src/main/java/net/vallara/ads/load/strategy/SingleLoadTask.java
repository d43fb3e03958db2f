/*
 * Loads ads through one vendor adapter and completes the task from the adapter's result: a success
 * stores the ads for getResults, and an error finishes the task with that error. A missing adapter
 * or an exception from load also ends the task with an error. LoadTask reads the results when it
 * finishes or is cancelled.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;
import android.os.Handler;
import android.support.v4.os.TraceCompat;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.analytics.AnalyticsUtils;
import net.vallara.ads.common.task.DelayTimer;
import net.vallara.ads.common.task.Task;
import net.vallara.ads.common.task.TaskState;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.Logger;

/**
 * Loads ads for one vendor. It is built either from an AdVendorConfig, with the adapter created in loadAd,
 * or from an adapter that bidding has already created.
 */
public final class SingleLoadTask extends Task {

    /**
     * Debug-only delay in milliseconds before loading; -1 disables it.
     */
    private static int debugDelay = -1;

    /**
     * Set only on a successful result and null until then, so a failed or cancelled load reports
     * null.
     */
    protected List<Ad> results;

    private BaseAdAdapter adapter; // adapter can be null: creation error.
    private final AdVendorConfig vendor;
    private final Context context;
    private DelayTimer retryTimer;

    public SingleLoadTask(Context context, AdVendorConfig vendor) {
        this.vendor = vendor;
        this.context = context;
    }

    /**
     * For a bid adapter: vendor and context come from it, and loadAd skips creation.
     */
    public SingleLoadTask(BaseAdAdapter adapter) {
        this.adapter = adapter;
        this.vendor = adapter.config;
        this.context = adapter.context;
    }

    @Override
    public final void onStart() {
        Logger.verbose("[" + "SingleLoadTask" + ":onStart]  " + vendor.describe());
        // In debug builds with a positive debugDelay, the load waits and is skipped if the task
        // has finished in the meantime.
        if (Logger.isDebug() && debugDelay > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getState() != TaskState.FINISHED) {
                        loadAd();
                    }
                }
            }, debugDelay);
        } else {
            loadAd();
        }
    }

    /**
     * Cancels the running adapter and any pending failure report; the adapter is dropped so it is
     * not cancelled twice.
     */
    @Override
    public final void cancel() {
        super.cancel();

        if (adapter != null) {
            adapter.cancel();
            adapter = null;
        }

        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    public final List<Ad> getResults() {
        return results;
    }

    protected final void loadAd() {
        // Creates the adapter only when the constructor did not supply one.
        if (adapter == null) {
            adapter = BaseAdAdapter.create(context, vendor);
        }
        if (adapter == null) {
            // A missing adapter is reported through a one-time DelayTimer that logs adapter_failed
            // with the vendor ids and finishes with error code 11; cancel stops it.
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
                        Logger.verbose("[" + "SingleLoadTask" + ":onStop]  " + vendor.describe() + ", failed:  " + error);

                        onFinish(AdErrors.create(11));
                    }
                });
            }
            return;
        }

        // Installed before load so that a result delivered at once is still handled.
        adapter.listener = new BaseAdAdapter.ResultListener() {
            @Override
            public void onResult(List<Ad> ads, AcbError error) {
                if (ads != null && ads.size() > 0) {
                    Logger.verbose("[" + "SingleLoadTask" + ":onStop]  " + vendor.describe() + ") loaded " + ads.size() + " ads");
                } else {
                    Logger.verbose("[" + "SingleLoadTask" + ":onStop]  " + vendor.describe() + ", failed:  " + error);
                }

                // An error takes precedence over any ads, and results stay unset when an error is
                // given.
                if (error != null) {
                    onFinish(error);
                } else {
                    results = ads;
                    onSuccess();
                }
                // Dropping the adapter after its result keeps cancel from cancelling a finished
                // adapter.
                adapter = null;
            }
        };

        // An exception thrown by load is caught here and does not reach the caller; it finishes
        // the task with a vendor error. The trace section is closed in every case.
        TraceCompat.beginSection("Trace#2" + this.getClass().getSimpleName());
        try {
            adapter.load();
        } catch (Exception ex) {
            try {
                CrashlyticsCore.getInstance().logException(ex);
            } catch (Throwable ignored) {
            }
            onFinish(AdErrors.fromVendor(vendor.vendor.name, String.valueOf(ex)));
        } finally {
            TraceCompat.endSection();
        }
    }
}

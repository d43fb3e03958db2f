/*
 * Wraps a SingleBidTask and reports to its BidListener once: a finish reports the error with no
 * adapter, while a cancel reports the adapter the bid task holds, with no error.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;

import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.common.task.TaskWrapper;
import net.vallara.error.AcbError;

public final class BidderTask extends TaskWrapper {

    public interface BidListener {
        void onResult(BidderTask task, AcbError error, BaseAdAdapter adapter);
    }

    AdVendorConfig vendor;
    /**
     * Cleared after its first call, so a later finish or cancel does not report again.
     */
    BidListener listener;

    protected BidderTask(Context context, AdVendorConfig vendor) {
        super(new SingleBidTask(context, vendor));
        this.vendor = vendor;
    }

    @Override
    public final void onFinish(AcbError error) {
        if (listener != null) {
            listener.onResult(this, error, null);
            listener = null;
        }
        super.onFinish(error);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void cancel() {
        if (listener != null) {
            listener.onResult(this, null, ((SingleBidTask) getTask()).adapter);
            listener = null;
        }
        super.cancel();
    }
}

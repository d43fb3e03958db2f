/*
 * Wraps a SingleLoadTask built either for a vendor config or for an adapter from a finished bid,
 * and gives the price used to order tasks inside a group.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.BiddingAdapter;
import net.vallara.ads.common.task.TaskWrapper;
import net.vallara.error.AcbError;

/**
 * Wraps SingleLoadTask. The listener is cleared before its first call, so it fires at most once.
 */
public final class LoadTask extends TaskWrapper {

    public interface LoadListener {
        void onLoaded(LoadTask task, List<Ad> ads, AcbError error);
    }

    LoadListener listener;
    AdVendorConfig vendor;
    private BaseAdAdapter bidResult; // only create after bid succeeded.

    protected LoadTask(Context context, AdVendorConfig vendor) {
        super(new SingleLoadTask(context, vendor));
        this.vendor = vendor;
    }

    /**
     * Used by insertBidder; it keeps the adapter so that getBidPrice can report its bid.
     */
    protected LoadTask(BaseAdAdapter adapter) {
        super(new SingleLoadTask(adapter));
        this.vendor = adapter.config;
        this.bidResult = adapter;
    }

    @Override
    public final void onFinish(AcbError error) {
        LoadListener loadListener = listener;
        listener = null;
        if (loadListener != null) {
            loadListener.onLoaded(this, ((SingleLoadTask) getTask()).getResults(), error);
        }
        super.onFinish(error);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void cancel() {
        // On cancel the listener gets whatever results the load task holds, null if none, with no
        // error.
        if (listener != null) {
            listener.onLoaded(this, ((SingleLoadTask) getTask()).getResults(), null);
            listener = null;
        }
        super.cancel();
    }

    /**
     * Returns the bid of a BiddingAdapter from a bid, otherwise the configured cpm; for example, a
     * vendor with cpm 1.2 and no bid adapter gives 1.2.
     */
    public final float getBidPrice() {
        if (bidResult == null || !(bidResult instanceof BiddingAdapter)) { // in normal case.
            return vendor.cpm;
        } else {
            return (float) ((BiddingAdapter) bidResult).getBidPrice();
        }
    }
}

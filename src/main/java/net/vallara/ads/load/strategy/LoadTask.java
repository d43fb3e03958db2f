package net.vallara.ads.load.strategy;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.BiddingAdapter;
import net.vallara.ads.common.task.TaskWrapper;
import net.vallara.ads.common.utils.AdError;

/**
 * Wraps SingleLoadTask. The listener is cleared after its first call, so it fires at most once.
 */
public final class LoadTask extends TaskWrapper {

    public interface LoadListener {
        void onLoaded(LoadTask task, List<Ad> ads, AdError error);
    }

    LoadListener listener;
    AdItem vendor;
    private AdAdapter bidResult; // only create after bid succeeded.

    protected LoadTask(Context context, AdItem vendor) {
        super(new SingleLoadTask(context, vendor));
        this.vendor = vendor;
    }

    protected LoadTask(AdAdapter adapter) {
        super(new SingleLoadTask(adapter));
        this.vendor = adapter.item;
        this.bidResult = adapter;
    }

    @Override
    public final void onFinish(AdError error) {
        if (listener != null) {
            listener.onLoaded(this, null, error);
            listener = null;
        }
        super.onFinish(error);
    }

    @Override
    public final void onStart() {
        if (listener != null) {
            listener = null;
        }
        super.onStart();
    }

    /**
     * On cancel, the listener gets whatever results have been kept so far, possibly null, with a
     * null error.
     */
    @Override
    public final void cancel() {
        if (listener != null) {
            listener.onLoaded(this, ((SingleLoadTask) getTask()).getResults(), null);
            listener = null;
        }
        super.cancel();
    }

    /**
     * Returns the bid price for an adapter that won a bid, and the configured cpm otherwise.
     * insertBidder orders queued tasks by this value.
     */
    public final float getBidPrice() {
        if (bidResult == null || !(bidResult instanceof BiddingAdapter)) { // in normal case.
            return vendor.cpm;
        } else {
            return (float) ((BiddingAdapter) bidResult).getBidPrice();
        }
    }
}

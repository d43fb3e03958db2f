package net.vallara.ads.load.strategy;

import android.content.Context;

import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.task.TaskWrapper;
import net.vallara.ads.common.utils.AdError;

/**
 * Wraps SingleBidTask. The listener is cleared after its first call, so it sees at most one
 * result: a null adapter on finish, or the adapter created so far on cancel.
 */
public final class BidderTask extends TaskWrapper {

    public interface BidListener {
        void onResult(BidderTask task, AdError error, AdAdapter adapter);
    }

    AdItem vendor;
    BidListener listener;

    protected BidderTask(Context context, AdItem vendor) {
        super(new SingleBidTask(context, vendor));
        this.vendor = vendor;
    }

    @Override
    public final void onFinish(AdError error) {
        if (listener != null) {
            listener.onResult(this, error, null);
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

    @Override
    public final void cancel() {
        if (listener != null) {
            listener.onResult(this, null, ((SingleBidTask) getTask()).adapter);
            listener = null;
        }
        super.cancel();
    }
}

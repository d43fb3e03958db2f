package net.vallara.ads.base;

import android.content.Context;

/**
 * Header-bidding adapter: its bid price decides where its load runs among the other ad ids.
 */
public abstract class BiddingAdapter extends BaseAdAdapter {

    protected BiddingAdapter(Context context, AdVendorConfig config) {
        super(context, config);
    }

    /**
     * The price this adapter bid, which decides where its load runs.
     */
    public abstract double getBidPrice();
}

package net.vallara.ads.expressad;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.vallara.ads.base.AdVendorConfig;

/**
 * Debug wrapper of a shown express ad: a line over it tells which ad id it came from.
 */
final class ExpressAdLayout extends RelativeLayout {

    ExpressAdLayout(Context context, AdVendorConfig config) {
        super(context);
        TextView info = new TextView(context);
        // The text comes from the vendor config's describe.
        info.setText(config.describe());
        info.setTextColor(Color.RED);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        // Added first, so views added after it are drawn on top of the label.
        addView(info, params);
    }
}

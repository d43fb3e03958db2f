/*
 * Tells the two-column grid how many columns each row takes by reading the fragment's items list
 * at the same position: regular pictures take one, while month headers and today pictures take
 * both.
 */
package com.norsalix.game.colorfy.activities.daily;

import android.support.v7.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;

final class DailySpanSizeLookup implements BaseQuickAdapter.SpanSizeLookup {

    final DailyFragment fragment;

    DailySpanSizeLookup(DailyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int getSpanSize(GridLayoutManager gridLayoutManager, int i) {
        DailyItem item = fragment.items.get(i);
        switch (item.type) {
            case PICTURE_ITEM: {
                return 1;
            }
            case MONTH:
            case TODAY_ITEM: {
                return 2;
            }
            // Any other type, such as AD, gets a span of 0.
            default: {
                return 0;
            }
        }
    }
}

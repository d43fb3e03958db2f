/*
 * Works out the spacing around each row of a RecyclerView that shows daily pictures in a grid.
 * Each adapter position after the adapter's header rows is turned into an index into the items
 * list. Picture entries get small one-pixel side insets and a two-pixel upward overlap, and the
 * last row gets extra room below it. Header rows, positions past the end of the list and entries
 * that are not pictures all use the default offsets.
 */
package com.norsalix.game.colorfy.activities.daily;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norsalix.game.colorfy.framework.utils.DeviceUtils;

import java.util.List;

public final class DailySpacingDecoration extends RecyclerView.ItemDecoration {
    private List<DailyItem> items;
    private int spanCount;
    private int spacing;
    private int groupSize;
    private int gap;
    /**
     * Bottom margin of 40dp, converted to pixels once at construction and added below the final
     * row of pictures.
     */
    private final int lastItemBottomMargin = (int) DeviceUtils.dpToPx(40.0F);

    public DailySpacingDecoration(List<DailyItem> items, int spanCount, int spacing, int groupSize, int gap) {
        this.items = items;
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.groupSize = groupSize;
        this.gap = gap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        final int position = viewHolder.getAdapterPosition();

        // The cast requires the adapter to be a DailyAdapter. Header rows shift adapter positions,
        // so subtracting the header count gives the list index: with one header, adapter position
        // 3 reads items.get(2).
        final int headerCount = ((DailyAdapter) parent.getAdapter()).getHeaderLayoutCount();
        if (position < headerCount) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        final int adjust = position - headerCount;
        if (adjust >= items.size()) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        final DailyItem item = items.get(adjust);
        switch (item.type) {
            case PICTURE_ITEM: {
                // An even pictureIndex marks the left column, an odd one the right column.
                final boolean isLeft = item.pictureIndex % 2 == 0;
                // 图片左右间距±1，上间距-2
                if (isLeft) {
                    outRect.left = 1;
                    outRect.right = -1;
                } else {
                    outRect.left = -1;
                    outRect.right = 1;
                }
                outRect.top = -2;
                outRect.bottom = 0;

                // The last entry always gets the margin. The second-to-last gets it only when it
                // is a left picture, so both cells of a full final row line up. With 10 items,
                // index 9 always qualifies and index 8 only if its pictureIndex is even.
                if (adjust == items.size() - 1 || (adjust == items.size() - 2 && isLeft)) {
                    outRect.bottom = this.lastItemBottomMargin;
                }

                break;
            }
            default:
                super.getItemOffsets(outRect, view, parent, state);
                break;
        }
    }
}

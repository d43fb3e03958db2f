/*
 * Sets card offsets for a two-column grid that may start with header views: headers keep the
 * default offsets, while each card gets a border-width margin on its outer side and negative
 * offsets on its inner side and top.
 */
package com.norsalix.game.colorfy.activities.myart;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.art.coloring.color.by.number.cn.R;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int borderWidth = AppContextHolder.getContext().getResources().getDimensionPixelSize(R.dimen.back_border_width);
    private int headerCount;
    private int spanCount;

    public SpacingDecoration(int headerCount) {
        this.headerCount = headerCount;
        // Fixed at two to match the grid built in MyArtsFragment.
        this.spanCount = 2;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildViewHolder(view).getAdapterPosition();
        if (pos < headerCount) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }
        // Columns are counted after skipping headers; with one header, adapter position 3 gives
        // (3-1)%2 = 0, a left-column card.
        boolean isLeftItem = (pos - headerCount) % spanCount == 0;
        if (isLeftItem) {
            outRect.left = borderWidth;
            outRect.right = -borderWidth;
        } else {
            outRect.left = -borderWidth;
            outRect.right = borderWidth;
        }
        outRect.top = -borderWidth;
        outRect.bottom = 0;
    }

}

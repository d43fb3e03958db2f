/*
 * Sets per-item offsets for the level grid by looking up each view's LevelItem in the list it was
 * built with, after subtracting the adapter's header count. Picture cards get small
 * column-dependent nudges, and LEVELNOAD items get a top margin from resources. Headers, footers
 * and other types fall back to the default offsets.
 */
package com.norsalix.game.colorfy.activities.level;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.art.coloring.color.by.number.cn.R;

import java.util.List;

public final class LevelSpacingDecoration extends RecyclerView.ItemDecoration {
    private int gapLeft;
    private int gapTop;
    private int gapRight;
    private int gapBottom;

    /**
     * The same list reference the fragment used to build it; the fragment creates a new decoration
     * whenever it swaps lists.
     */
    private List<LevelItem> items;
    private int bannerPadding;
    private int adTopMargin;


    public LevelSpacingDecoration(List<LevelItem> items, int gapLeft, int gapTop, int gapRight, int gapBottom) {
        this.items = items;
        this.gapLeft = gapLeft;
        this.gapTop = gapTop;
        this.gapRight = gapRight;
        this.gapBottom = gapBottom;
        bannerPadding = AppContextHolder.getContext().getResources().getDimensionPixelSize(R.dimen.home_top_banner_padding);
        adTopMargin = AppContextHolder.getContext().getResources().getDimensionPixelOffset(R.dimen.home_ad_top_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        int position = viewHolder.getAdapterPosition();
        // Adapter position 0 is handled before the header check and gets only a -2 top offset.
        if (position == 0) {
            outRect.top = -2;
            return;
        }
        LevelMainAdapter adapter = (LevelMainAdapter) parent.getAdapter();
        int headLayoutCount = adapter.getHeaderLayoutCount();
        if (position < headLayoutCount) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }
        position -= headLayoutCount;
        // Footer views sit past the end of items, so they also get the default offsets.
        if (position >= items.size()) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }
        LevelItem item = items.get(position);
        switch (item.getItemType()) {
            case LevelItem.PICTURE:
                // Column side comes from the parity of indexInLevel. Left and right get opposite 1 px
                // offsets, and a -2 top offset pulls the image up.
                boolean isLeft = item.indexInLevel % 2 == 0;
                if (isLeft) {
                    outRect.left = 1;
                    outRect.right = -1;
                } else {
                    outRect.left = -1;
                    outRect.right = 1;
                }
                outRect.top = -2;
                outRect.bottom = 0;
                break;
            case LevelItem.LEVELNOAD:
                // The ad top margin comes from getDimensionPixelOffset, which truncates the
                // dimension to whole pixels.
                outRect.top = adTopMargin;
                break;

            default:
                super.getItemOffsets(outRect, view, parent, state);
                break;
        }
    }

}

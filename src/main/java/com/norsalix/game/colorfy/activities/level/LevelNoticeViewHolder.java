package com.norsalix.game.colorfy.activities.level;

import android.view.View;
import android.widget.TextView;

import com.norsalix.art.coloring.color.by.number.cn.R;

/**
 * Holds the two level TextViews found in the given view; item is assigned by the adapter.
 */
public final class LevelNoticeViewHolder {
    private View view;

    TextView levelText;
    TextView expText;
    LevelItem item;
    public LevelNoticeViewHolder(View view) {
        this.view = view;
        this.levelText = (TextView) this.view.findViewById(R.id.tv);
        this.expText = (TextView) this.view.findViewById(R.id.level_new);
    }
}

/*
 * Row model for the level list, with one of three kinds chosen by the constructor. A picture row
 * keeps its index within the level. A level title keeps the level number and its experience. The
 * no-argument form is the daily-challenge entry. getItemType returns the kind so the multi-type
 * adapter can pick a layout.
 */
package com.norsalix.game.colorfy.activities.level;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.norsalix.game.colorfy.picture.Picture;

public final class LevelItem implements MultiItemEntity {
    /**
     * These values are the view types registered with layouts in LevelMainAdapter's constructor.
     */
    static final int PICTURE = 1;
    static final int LEVELVIEW = 2;
    static final int LEVELNOAD = 3;

    int itemType;
    int indexInLevel;
    Picture picture;
    //等级标题类型
    int level;
    int exp;

    public LevelItem() {

        itemType = LEVELNOAD;
    }


    public LevelItem(int level, int exp) {
        itemType = LEVELVIEW;
        this.level = level;
        this.exp = exp;
    }

    public LevelItem(Picture picture, int indexInLevel) {
        itemType = PICTURE;
        this.picture = picture;
        this.indexInLevel = indexInLevel;

    }

    @Override
    public int getItemType() {
        return itemType;

    }

}

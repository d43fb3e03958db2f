/*
 * One row of the daily grid: a month header, a today picture or a regular picture, decided by
 * which constructor builds it. getItemType exposes the numeric code the adapter maps to a layout.
 */
package com.norsalix.game.colorfy.activities.daily;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeMonth;

public final class DailyItem implements MultiItemEntity {
    public enum DailyItemType {
        AD(1), MONTH(2), PICTURE_ITEM(3), TODAY_ITEM(4);

        int typeCode;

        DailyItemType(int n) {
            typeCode = n;
        }

        /**
         * Reverses typeCode; any code other than 1 to 4 gives null.
         */
        public static DailyItemType fromCode(int n) {
            switch (n) {
                case 1:
                    return AD;

                case 2:
                    return MONTH;

                case 3:
                    return PICTURE_ITEM;

                case 4:
                    return TODAY_ITEM;

                default:
                    return null;
            }
        }
    }

    Picture picture;
    /**
     * Position of the picture within its month; only the two-argument constructor sets it,
     * otherwise it stays 0.
     */
    int pictureIndex;
    DailyChallengeMonth monthGroup;
    DailyItemType type;

    public DailyItem(DailyChallengeMonth group) {
        type = DailyItemType.MONTH;
        monthGroup = group;
    }

    /**
     * A picture without an index is always treated as one of today's tasks.
     */
    public DailyItem(Picture picture) {
        type = DailyItemType.TODAY_ITEM;
        this.picture = picture;
    }

    public DailyItem(Picture picture, int index) {
        type = DailyItemType.PICTURE_ITEM;
        this.picture = picture;
        this.pictureIndex = index;
    }

    @Override
    public final int getItemType() {
        return type.typeCode;
    }
}

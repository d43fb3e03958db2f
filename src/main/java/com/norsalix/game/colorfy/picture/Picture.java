/*
 * Declares what the rest of the game reads and changes on a picture: its paint status and flags,
 * the paths of its image, data and record files, and the listeners that hear each change as an int
 * code.
 */
package com.norsalix.game.colorfy.picture;

import android.content.Context;

import com.norsalix.game.colorfy.picture.data.api.PictureInfo;
import com.norsalix.game.colorfy.picture.data.impl.PictureItem;

/**
 * One colourable picture: its bundled data, paint state, My Art and daily-challenge marks, and the
 * listeners told of each change.
 */
public interface Picture {

    String getPictureId();

    void setPaintStatus(PictureItem.PaintStatus paintStatus);

    PictureItem.PaintStatus getPaintStatus();

    void addChangeListener(PictureChangeListener listener, Context context);

    void removeChangeListener(PictureChangeListener listener);

    void setSelected(boolean selected);

    boolean isSelected();

    void setLevel(int level);

    int getLevel();

    void setMyArt(boolean myArt);

    boolean isMyArt();

    boolean isFree();

    void setLastPaintTime(long millis);

    long getLastPaintTime();

    boolean isUnlockPending();

    void setUnlockRequired(boolean required);

    boolean isFinished();

    boolean isRewardPending();

    void setRewardPending(boolean required);

    PictureInfo getPictureInfo();

    String getFilePath();

    boolean hasAnimatedImage();

    String getAnimatedImagePath();

    String getDataPath();

    String getRecordPath();

    boolean hasRecordFile();

    boolean isRecordValid();

    void touch();

    void restart();

    long getUpdateTime();

    int getExp();

    void setDailyTime(long dailyTime);

    long getDailyTime();

    void setToday(boolean today);

    void setRedDotShown(boolean shown);

    boolean isRedDotShown();

    /**
     * The changeType handed in is one of the PictureChange codes below.
     */
    interface PictureChangeListener {
        void onPictureChanged(int changeType);
    }

    /**
     * Change codes handed to PictureChangeListener; 0 means no change.
     */
    interface PictureChange {
        /**
         * The codes run from 1 to 9 with no gaps, and 0 stays free to mean no change. A new code
         * needs a value not yet taken, or listeners cannot tell two changes apart.
         */
        int PAINT_NOT_STARTED = 1;
        int PAINT_STARTED = 2;
        int PAINT_PAINTING = 3;
        int PAINT_FINISHED = 4;
        int MY_ART_CHANGED = 5;
        int UNLOCK_REQUIRED_CHANGED = 6;
        int REWARD_PENDING_CHANGED = 7;
        int TOUCHED = 8;
        int RESTARTED = 9;
    }
}

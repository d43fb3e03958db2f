/*
 * Mutable model of one picture: its paint status, unlock, reward and My Art flags, experience, and
 * the file paths derived through PathUtils. Each state change that carries a non-zero change code
 * goes through dispatchChange. That method first writes the whole item to
 * PictureDataStore.upsertPictureMeta and then calls the weakly held listeners, pruning any whose
 * listener or context is gone. setMyArt keeps MyArtRedDot's count in step. Moving to FINISHED also
 * raises the completion counters and adds the picture's experience.
 */
package com.norsalix.game.colorfy.picture.data.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ihs.commons.notification.Notifier;
import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.framework.analytics.UserSession;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.picture.EventNames;
import com.norsalix.game.colorfy.picture.GameState;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.MyArtRedDot;
import com.norsalix.game.colorfy.picture.data.api.PictureInfo;
import com.norsalix.game.colorfy.storage.PictureDataStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public final class PictureItem implements Picture {

    /**
     * Constant names are stored as text in PAINT_STATUS and parsed back with valueOf in
     * PictureRepositoryImpl.reload, so renaming a constant breaks stored rows.
     */
    public enum PaintStatus {
        NOT_START,
        START,
        PAINTING,
        FINISHED,
    }

    public String pictureId;
    private String pictureName;
    private boolean free;
    private boolean gif;
    private int exp;
    private int level;
    public PaintStatus paintStatus;

    /**
     * Wall-clock millis set by touch and loaded from MODIFY_TIME, which orders the My Art list.
     */
    public long updateTime;

    /**
     * Loaded from the RED_DOT column in reload, so this flag is what the red dot count tracks.
     */
    public boolean myArt;

    private boolean unlocked;
    private boolean unlockRequired;
    private boolean rewardPending;
    private long lastPaintTime;

    private boolean selected;

    private long dailyTime;
    private boolean today;
    private boolean redDotShown;

    /**
     * Each entry pairs a weak listener with an optional weak context, so registering never keeps a
     * screen alive.
     */
    private List<Pair<WeakReference<PictureChangeListener>, WeakReference<Context>>> listeners;

    /**
     * An entry is dead when its listener is cleared, or when it has a context that is cleared or
     * is a destroyed Activity. A null context reference means only the listener is checked.
     */
    private static boolean isListenerDead(Pair<WeakReference<PictureChangeListener>, WeakReference<Context>> pair) {
        WeakReference<PictureChangeListener> listenerRef = pair.first;
        if (listenerRef == null) {
            return true;
        }

        PictureChangeListener listener = listenerRef.get();
        if (listener == null) {
            return true;
        }

        WeakReference<Context> contextRef = pair.second;
        if (contextRef != null) {
            Context context = contextRef.get();
            if (context == null) {
                return true;
            }

            if (context instanceof Activity) {
                Activity activity = (Activity) context;

                if (activity.isDestroyed()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void dispatchChange(int changeType) {
        // Zero is the code setPaintStatus leaves for an unmatched status, so nothing is saved or
        // sent.
        if (changeType == 0) {
            // no changes
            return;
        }

        // The first touch also records the picture in the My Art table and marks it new there.
        if (changeType == Picture.PictureChange.TOUCHED) {
            // Checks the PCG_MY_ART table rather than the myArt field, so only the first touch
            // inserts a row and raises the red dot.
            if (!PictureDataStore.getInstance().isMyArt(pictureId)) {
                PictureDataStore.getInstance().insertMyArt(pictureId);
                setMyArt(true);
            }
        }

        // The item is saved before any listener runs, so listeners that read the store see the new
        // state.
        PictureDataStore.getInstance().upsertPictureMeta(this);

        // Iterating a copy lets dead pairs be removed from the real list, and lets listeners add
        // or remove themselves inside the callback, without a ConcurrentModificationException.
        List<Pair<WeakReference<PictureChangeListener>, WeakReference<Context>>> listeners = new ArrayList<>(this.listeners);
        for (int i = 0; i < listeners.size(); i++) {
            Pair<WeakReference<PictureChangeListener>, WeakReference<Context>> pair = listeners.get(i);
            if (isListenerDead(pair)) {
                this.listeners.remove(pair);
            } else {
                WeakReference<PictureChangeListener> listenerRef = pair.first;
                PictureChangeListener listener = listenerRef.get();
                listener.onPictureChanged(changeType);
            }
        }
    }

    /**
     * unlockRequired, rewardPending, selected and lastPaintTime always start cleared; only the
     * other fields come from the caller.
     */
    public PictureItem(
            String pictureId,
            String pictureName,
            boolean free,
            boolean gif,
            int exp,
            int level,
            PaintStatus paintStatus,
            boolean unlocked,
            long updateTime,
            boolean myArt) {

        this.unlockRequired = false;
        this.rewardPending = false;
        this.listeners = new ArrayList<>();

        this.selected = false;
        this.lastPaintTime = 0;

        this.pictureId = pictureId;
        this.pictureName = pictureName;
        this.free = free;
        this.gif = gif;
        this.exp = exp;
        this.level = level;
        this.paintStatus = paintStatus;
        this.unlocked = unlocked;
        this.updateTime = updateTime;
        this.myArt = myArt;
    }

    @Override
    public String getPictureId() {
        return pictureId;
    }

    @Override
    public void setPaintStatus(PaintStatus paintStatus) {
        // Setting the same status again returns early, so a repeated FINISHED does not count the
        // completion or add experience twice.
        if (this.paintStatus == paintStatus) {
            return;
        }

        int changeType = 0;
        // The field is set before the switch, so the save in dispatchChange writes the new status.
        this.paintStatus = paintStatus;
        switch (paintStatus) {
            case NOT_START: {
                changeType = PictureChange.PAINT_NOT_STARTED;
            }
            break;

            case START: {
                changeType = PictureChange.PAINT_STARTED;
            }
            break;

            case PAINTING: {
                changeType = PictureChange.PAINT_PAINTING;
            }
            break;

            case FINISHED: {
                changeType = PictureChange.PAINT_FINISHED;

                // Finishing raises the global complete count, the day's count and, for paid
                // pictures, the non-free total, then clears the My Art flag.
                GameState.getInstance();
                int currentDay = UserSession.currentDay();
                // The global complete count is read and stored plus one, e.g. 4 becomes 5.
                int gamePlayCount = GameState.getCompleteCount();
                PrefsUtils.putInt("completeCount", gamePlayCount + 1);

                // Per-day counts live in their own preferences file under the key GameState builds
                // for the current day, and start at 0 when absent.
                SharedPreferences prefs = AppContextHolder.getContext().getSharedPreferences("complete_count_storage_file", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                String dayCountKey = GameState.getCompleteCountKey(currentDay);
                int dayCount = prefs.getInt(dayCountKey, 0);
                editor.putInt(dayCountKey, dayCount + 1);

                if (!isFree()){
                    int prevCount = prefs.getInt("total_not_free_picture", 0);
                    editor.putInt("total_not_free_picture", prevCount + 1);
                }

                // apply writes the day count and non-free total together in the background.
                editor.apply();

                UserLevelManager.addPictureExp(this);

                // This dispatches MY_ART_CHANGED at once, so listeners see MY_ART_CHANGED before
                // the PAINT_FINISHED sent below.
                setMyArt(false);
            }
            break;

            default: {

            }
        }

        dispatchChange(changeType);
    }

    @Override
    public void addChangeListener(PictureChangeListener listener, Context context) {
        if (listener == null) {
            return;
        }

        // Duplicates are found by identity, so adding the same listener twice keeps the first
        // entry and its original context.
        for (int i = 0; i < listeners.size(); i++) {
            Pair<WeakReference<PictureChangeListener>, WeakReference<Context>> pair = listeners.get(i);
            WeakReference<PictureChangeListener> listenerRef = pair.first;
            if (listenerRef != null) {
                PictureChangeListener listener2 = listenerRef.get();
                if (listener == listener2) {
                    return;
                }
            }
        }

        WeakReference<PictureChangeListener> listenerRef = new WeakReference<PictureChangeListener>(listener);
        WeakReference<Context> contextRef = context == null ? null : new WeakReference<>(context);
        Pair<WeakReference<PictureChangeListener>, WeakReference<Context>> pair = new Pair<>(listenerRef, contextRef);
        listeners.add(pair);
    }

    @Override
    public void removeChangeListener(PictureChangeListener listener) {
        // Cleared entries met along the way are dropped too; the scan stops after the first entry
        // that matches.
        for (Iterator<Pair<WeakReference<PictureChangeListener>, WeakReference<Context>>> iter = listeners.iterator(); iter.hasNext(); ) {
            Pair<WeakReference<PictureChangeListener>, WeakReference<Context>> pair = iter.next();
            WeakReference<PictureChangeListener> listenerRef = pair.first;
            PictureChangeListener listener2 = listenerRef.get();

            if (listener2 == null) {
                iter.remove();
            }

            if (listener2 == listener) {
                iter.remove();
                return;
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void setMyArt(boolean myArt) {
        // Only a real flip moves MyArtRedDot, so its count changes once per transition.
        if (this.myArt == myArt) {
            return;
        }

        this.myArt = myArt;

        if (myArt) {
            MyArtRedDot.increase();
        } else {
            MyArtRedDot.decrease();
        }

        dispatchChange(PictureChange.MY_ART_CHANGED);
    }

    @Override
    public boolean isFree() {
        return free;
    }

    @Override
    public void setLastPaintTime(long millis) {
        lastPaintTime = millis;
    }

    @Override
    public boolean isUnlockPending() {
        // A finished picture never reports an unlock as pending, whatever unlockRequired holds.
        return !isFinished() && unlockRequired;
    }

    @Override
    public void setUnlockRequired(boolean required) {
        // Dispatches even when the value is unchanged, so every call saves the item and notifies
        // listeners.
        unlockRequired = required;
        dispatchChange(PictureChange.UNLOCK_REQUIRED_CHANGED);
    }

    @Override
    public boolean isFinished() {
        return paintStatus == PaintStatus.FINISHED;
    }

    @Override
    public boolean isRewardPending() {
        return rewardPending;
    }

    @Override
    public void setRewardPending(boolean required) {
        rewardPending = required;
        dispatchChange(PictureChange.REWARD_PENDING_CHANGED);
    }

    @Override
    public PictureInfo getPictureInfo() {
        return GridPicture.getInstance(this);
    }

    @Override
    public boolean equals(Object o) {
        // Two pictures are equal when their ids match, whatever their other fields.
        if (o instanceof Picture) {
            Picture picture = (Picture) o;
            return pictureId.equals(picture.getPictureId());
        } else {
            return false;
        }
    }

    public boolean isAvailableOffline() {
        // The My Art check reads the database, so a picture counts as available as soon as it has
        // been touched once.
        return PictureDataStore.getInstance().isMyArt(pictureId) || free || unlocked;
    }

    @Override
    public String getFilePath() {
        return PathUtils.getPictureFile(this);
    }

    @Override
    public boolean hasAnimatedImage() {
        return gif;
    }

    @Override
    public String getAnimatedImagePath() {
        // For id "Cat.png" the path is the resource Pictures dir plus "Cat.gif".
        String gifId = getPictureId().replace(".png", ".gif");
        return PathUtils.getPicturesDir() + gifId;
    }

    @Override
    public String getDataPath() {
        return PathUtils.getPictureDataPath(this);
    }

    @Override
    public String getRecordPath() {
        return PathUtils.getSequenceFile(this);
    }

    @Override
    public boolean hasRecordFile() {
        return new File(getRecordPath()).exists();
    }

    @Override
    public boolean isRecordValid() {
        // The record holds x,y int pairs, as GridPicture writes them.
        long length = new File(getRecordPath()).length();
        // A 24-byte file holds 3 pairs and is valid, while a 10-byte or empty file is not.
        return length > 0 && length % 8 == 0;
    }

    @Override
    public void touch() {
        Calendar calendar = Calendar.getInstance();
        updateTime = calendar.getTimeInMillis();

        // The TOUCHED dispatch also adds the picture to My Art on its first touch, before it saves
        // the new time.
        dispatchChange(PictureChange.TOUCHED);

        Notifier.post(EventNames.PICTURE_MODIFIED);
    }

    @Override
    public PaintStatus getPaintStatus() {
        return paintStatus;
    }

    @Override
    public void restart() {
        // Listeners receive TOUCHED and then RESTARTED, and the item is saved once for each.
        touch();

        dispatchChange(Picture.PictureChange.RESTARTED);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isMyArt() {
        return myArt;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public int getExp() {
        return exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public long getLastPaintTime() {
        return lastPaintTime;
    }

    @Override
    public void setDailyTime(long dailyTime) {
        this.dailyTime = dailyTime;
    }

    @Override
    public long getDailyTime() {
        return dailyTime;
    }

    @Override
    public void setToday(boolean today) {
        this.today = today;
    }

    @Override
    public void setRedDotShown(boolean shown) {
        redDotShown = shown;
    }

    @Override
    public boolean isRedDotShown() {
        return redDotShown;
    }

}

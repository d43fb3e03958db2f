/*
 * Base for a cell that shows one Picture. setItem moves a single change listener from the old
 * picture to the new one and calls the subclass's bind, and every later change event on the
 * picture calls bind again. The enable methods only set flags that bind reads, so they take effect
 * on the next bind. After the hosting activity is destroyed, a change event removes the listener
 * instead of rebinding.
 */
package com.norsalix.game.colorfy.activities.item;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.picture.Picture;

public abstract class ItemBase {
    private final String tag = ItemBase.class.getSimpleName() + "Subclass";

    public Context context;
    protected View itemView;

    protected boolean badgeEnabled = false;
    protected boolean clickable = false;
    protected boolean showDayNumber = false;
    protected boolean redDotEnabled = false;
    protected boolean pendingFlag = false;

    public Picture item;
    public DrawLauncher.DrawSource drawSource;

    /**
     * One listener instance per cell, so the same object can be removed from the old picture in
     * setItem.
     */
    Picture.PictureChangeListener updateListener = new Picture.PictureChangeListener() {
        @Override
        public final void onPictureChanged(int event) {
            boolean isActivityDestroyed = context instanceof Activity && ((Activity) context).isDestroyed();
            // Stop listening once the hosting activity is gone
            if (isActivityDestroyed && item != null) {
                item.removeChangeListener(updateListener);
            }
            if (!isActivityDestroyed) {
                bind();
            }
        }
    };

    public ItemBase(Context context, View itemView) {
        this.context = context;
        this.itemView = itemView;
    }

    ////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////
    public final void setItem(Picture item, DrawLauncher.DrawSource source) {
        // The old picture is released first so its changes stop rebinding this cell once it shows
        // another picture.
        if (this.item != null) {
            this.item.removeChangeListener(updateListener);
        }
        this.drawSource = source;
        this.item = item;
        // item must not be null, because the listener is registered on it directly.
        this.item.addChangeListener(updateListener, this.context);
        this.bind();
    }

    public final void enableBadge() {
        this.badgeEnabled = true;
    }

    public final void enableClickable() {
        this.clickable = true;
    }

    public final void enableDayNumber() {
        this.showDayNumber = true;
    }

    public final void enableRedDot() {
        this.redDotEnabled = true;
    }

    public final void enablePending() {
        this.pendingFlag = true;
    }

    ////////////////////////////////////////
    // Must be override methods
    ////////////////////////////////////////
    protected abstract void bind();
}

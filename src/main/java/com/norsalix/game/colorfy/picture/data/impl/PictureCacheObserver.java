/*
 * Holds one picture's id, name and an asset-backed icon URL, and subscribes cacheListener to that
 * picture's event from EventNames when constructed. Observers are kept only through weak
 * references. When the event arrives, the listener works on a copy of the list so changes made
 * during the loop do not affect it.
 */
package com.norsalix.game.colorfy.picture.data.impl;

import com.ihs.commons.utils.NotificationData;
import com.ihs.commons.notification.NotificationListener;
import com.ihs.commons.notification.Notifier;
import com.norsalix.game.colorfy.picture.CategoryModel;
import com.norsalix.game.colorfy.picture.EventNames;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class PictureCacheObserver implements CategoryModel {

    private String pictureId;
    private String pictureName;
    private String iconPath;

    private int lastWidth = -1;
    private int lastHeight = -1;

    List<WeakReference<PaintObserver>> listeners = new ArrayList<>();

    public PictureCacheObserver(String id, String name, String icon) {
        pictureId = id;
        pictureName = name;
        iconPath = "file:///android_asset/icon/" + icon + ".png";

        // Field initializers run before the constructor body, so cacheListener is already set when
        // it is registered here.
        Notifier.addObserver(EventNames.getPictureEvent(pictureId), cacheListener);
    }

    private NotificationListener cacheListener = new NotificationListener() {
        @Override
        public void onReceive(String s, NotificationData notificationData) {
            // With no observers there is nothing to walk, so the event is ignored.
            if (listeners.size() == 0) {
                return;
            }

            // The copy lets observers be added or removed while the loop runs without a
            // ConcurrentModificationException.
            List<WeakReference<PaintObserver>> observers = new ArrayList<>(listeners);
            for (WeakReference<PaintObserver> ref : observers) {
                PaintObserver listener = ref.get();
            }
        }
    };

}

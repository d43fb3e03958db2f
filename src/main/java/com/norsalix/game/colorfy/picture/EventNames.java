package com.norsalix.game.colorfy.picture;

/**
 * Names of the notification-bus events about pictures.
 */
public final class EventNames {

    public static final String PICTURE_MODIFIED = "picture_modified";

    public static String getPictureEvent(String id) {
        // One event name per picture: id "12" gives "picture_event_12".
        return "picture_event_" + id;
    }
}

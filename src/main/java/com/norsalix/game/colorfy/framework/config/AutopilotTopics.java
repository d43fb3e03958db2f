/*
 * Holds the topic ids, a UI name and event names used with the autopilot calls; the fields are
 * static but not final, so any code can reassign them.
 */
package com.norsalix.game.colorfy.framework.config;

/**
 * Autopilot topic ids and event names
 */

public final class AutopilotTopics {
    public static String homepageTopicId = "topic-1539929451819-781";
    public static String secondaryTopicId = "topic-6z9esplez";
    public static String homepageUiName = "homepage ui";

    public static String pictureTopicId = "topic-710az4fzt";
    public static String homepageEnterPictureEvent = "homepage_enter_picture";

    public static String enterHomepageEvent = "enter_homepage";
}

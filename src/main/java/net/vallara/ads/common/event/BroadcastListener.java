package net.vallara.ads.common.event;

/**
 * Told of the events it was added for in EventDispatcher.
 */
public interface BroadcastListener {
    /**
     * The event name is passed in so one listener can be added for several events.
     */
    void onEvent(String type);
}

package net.vallara.ads.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process event bus of the ads library: post tells every listener added for the event, in
 * the order they were added, on the posting thread.
 */
public final class EventDispatcher {

    private static final Map<String, List<BroadcastListener>> listeners = new HashMap<>();

    private EventDispatcher() {
    }

    /**
     * Adding the same listener twice for one event is ignored, so it is told once per post.
     */
    public static synchronized void addListener(String event, BroadcastListener listener) {
        List<BroadcastListener> list = listeners.get(event);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(event, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Removes the listener from every event.
     */
    public static synchronized void removeListener(BroadcastListener listener) {
        // Lists emptied here stay in the map, so post still finds them and simply calls no one.
        for (List<BroadcastListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public static void post(String event) {
        List<BroadcastListener> targets;
        // Listeners are copied under the lock and called outside it. A listener may add or remove
        // listeners during a post. One removed mid-post still gets that post.
        synchronized (EventDispatcher.class) {
            List<BroadcastListener> list = listeners.get(event);
            if (list == null) {
                return;
            }
            targets = new ArrayList<>(list);
        }
        for (BroadcastListener listener : targets) {
            listener.onEvent(event);
        }
    }
}

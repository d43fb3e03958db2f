/*
 * Drives a Robolectric activity through create, start and stop, and checks that a session begins
 * on start and ends on stop. It checks this twice over: through the start and end events heard via
 * EventDispatcher, and by asking the session provider directly.
 */
package net.vallara.ads.common.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import net.vallara.ads.common.event.BroadcastListener;
import net.vallara.ads.common.event.EventDispatcher;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.trident.utils.ProviderCaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A session lasts while an activity of the app is started: its start and end are posted, and the
 * session provider answers the placements' query.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionClientTest {

    @Test
    public void sessionFollowsStartedActivities() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        final List<String> events = new ArrayList<>();
        BroadcastListener listener = new BroadcastListener() {
            @Override
            public void onEvent(String type) {
                events.add(type);
            }
        };
        // Both event types are registered before any activity starts, so the list catches the
        // start and the end in the order they are dispatched.
        EventDispatcher.addListener("net.acb.diverse.session.SESSION_START", listener);
        EventDispatcher.addListener("net.acb.diverse.session.SESSION_END", listener);
        // Before any activity runs, the provider must report no session.
        assertFalse(isSessionStarted(app));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(isSessionStarted(app));
        activity.stop();
        assertFalse(isSessionStarted(app));
        // Exactly one start and then one end are expected; an extra start event or a missing end
        // would change the printed list.
        assertEquals("[net.acb.diverse.session.SESSION_START, net.acb.diverse.session.SESSION_END]", events.toString());
        // Removing the listener keeps it from collecting events that later tests dispatch through
        // EventDispatcher.
        EventDispatcher.removeListener(listener);
    }

    private static boolean isSessionStarted(Application app) {
        // Asks the session provider through its content URI and reads the flag out of the returned
        // Bundle.
        Bundle result = ProviderCaller.call(app, SessionClient.getUri(app), "METHOD_IS_SESSION_START", null);
        return result.getBoolean("EXTRA_IS_SESSION_START");
    }
}

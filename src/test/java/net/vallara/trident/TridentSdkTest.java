/*
 * Robolectric tests checking that events reach trident_events.log in the app's files directory.
 * They use three routes in: a TridentSdk instance followed by static logAppEvent calls, initialize
 * followed by an activity start, and adapter events sent to TridentLogManager. Each test reads the
 * whole file back with recorded().
 */
package net.vallara.trident;

import android.app.Activity;
import android.app.Application;

import com.google.gson.JsonObject;

import net.vallara.ads.base.analytics.TridentLogManager;
import net.vallara.ads.common.prefs.SharedPrefsHelper;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.thread.ThreadHandlers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TridentSdkTest {

    @Test
    public void adEventsAreRecordedThroughTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The instance is not kept; the static logAppEvent calls below rely on its construction.
        new TridentSdk(app);
        TridentSdk.logAppEvent("ad_show", "interstitial", "gdt", "main", "unit", new JsonObject());
        // An event missing an ad field is dropped.
        TridentSdk.logAppEvent("ad_click", "interstitial", "", "main", "unit", null);

        String recorded = recorded(app);
        // Each event is one line, so a single line shows that the event with an empty vendor was
        // dropped.
        assertEquals(1, recorded.split("\n").length);
        assertTrue(recorded.contains("\"event_name\":\"ad_show\""));
        assertTrue(recorded.contains("ad_placement_name"));
    }

    @Test
    public void activityStartsAreRecordedAfterInitializeAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the static context makes initialize alone responsible for setting up recording,
        // so state left by another test cannot make this pass.
        TridentSdk.appContext = null;
        TridentSdk.initialize(app);
        Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(recorded(app).contains("CALL_ON_ACTIVITY_START"));
    }

    @Test
    public void adapterOutcomesAreRecordedApart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // A device rate of 0 is below any configured sampling rate.
        SharedPrefsHelper.getInstance().putString("sampling_rate", "0");
        Map<String, String> params = new HashMap<>();
        params.put("adtype", "interstitial");
        params.put("vendor", "gdt");
        params.put("placement_name", "main");
        params.put("id0", "unit");
        for (String event : new String[]{"adapter_request", "adapter_success", "adapter_failed"}) {
            TridentLogManager.TridentLogManagerHolder.getInstance().logTridentEvent(event, params, null);
        }
        // The events are handled on the work handler's looper, so its queued tasks run before the
        // file is read.
        shadowOf(ThreadHandlers.getInstance().workHandler.getLooper()).idle();

        String recorded = recorded(app);
        // adapter_request is recorded under the name ad_request, while the other two keep their
        // own names.
        assertTrue(recorded.contains("\"event_name\":\"ad_request\""));
        assertTrue(recorded.contains("\"event_name\":\"adapter_success\""));
        assertTrue(recorded.contains("\"event_name\":\"adapter_failed\""));
    }

    private static String recorded(Application app) throws Exception {
        File log = app.getFileStreamPath("trident_events.log");
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }
}

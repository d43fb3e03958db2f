package net.vallara.trident;

import android.app.Application;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TridentSdkTest {

    @Test
    public void adEventsAreRecordedThroughTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new TridentSdk(app);
        TridentSdk.logAppEvent("ad_show", "interstitial", "gdt", "main", "unit", new JsonObject());
        // An event missing an ad field is dropped.
        TridentSdk.logAppEvent("ad_click", "interstitial", "", "main", "unit", null);

        File log = app.getFileStreamPath("trident_events.log");
        String recorded = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertEquals(1, recorded.split("\n").length);
        assertTrue(recorded.contains("\"event_name\":\"ad_show\""));
        assertTrue(recorded.contains("ad_placement_name"));
    }
}

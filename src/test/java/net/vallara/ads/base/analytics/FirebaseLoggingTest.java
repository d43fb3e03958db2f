/*
 * Checks under Robolectric that logging an ad event whose parameters carry a ui_tag but no
 * placement goes through. The test has no assertion, so it passes as long as logEvent throws
 * nothing once AppContext is set up.
 */
package net.vallara.ads.base.analytics;

import android.app.Application;

import net.vallara.ads.common.utils.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirebaseLoggingTest {

    @Test
    public void eventWithUiTagButNoPlacementIsLogged() {
        // AppContext is set up before logging, so the logger can reach the application.
        AppContext.init(RuntimeEnvironment.getApplication());
        Map<String, String> params = new HashMap<>();
        params.put("ui_tag", "home");
        FirebaseEventLogger.logEvent("ad_show_success", params);
    }
}

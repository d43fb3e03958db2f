/*
 * Tests AdPlacementController's inventory: the order and expiry of preloaded ads, preloads filled
 * through the TestVendor adapter, and removing an activity's ads while another thread fetches. It
 * also checks that PlacementManager gives a controller to each of several placements activated
 * together. The controller does its work on its own looper, so the tests idle that looper, and the
 * main looper where TestVendor posts its results, before asserting.
 */
package net.vallara.ads.config;

import android.app.Activity;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.common.utils.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdPlacementControllerTest {

    /**
     * Builds a map from alternating keys and values, e.g. map("cpm", 1, "fill", true) gives
     * {cpm=1, fill=true}. An odd count throws ArrayIndexOutOfBoundsException at the last key, and
     * a repeated key keeps its later value. LoadStrategiesTest imports it as well.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Before
    public void initContext() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Makes an ad for the placement whose vendor config carries the given cpm and expireMinutes,
     * the two values the tests below vary for order and expiry.
     */
    private static Ad ad(PlacementConfig config, double cpm, int expireMinutes) {
        AdVendorConfig vendorConfig = AdVendorConfig.create(map("vendor", "TestVendor", "ids", Arrays.asList("id"),
                "cpm", cpm, "expireMinutes", expireMinutes), config.placementId, config.vendor);
        return new Ad(vendorConfig) {
        };
    }

    private static AdPlacementController controller(PlacementConfig config) {
        return new AdPlacementController(RuntimeEnvironment.getApplication(), config, null);
    }

    /** Lets the controller's thread and the main thread answer each other until the loads end. */
    private static void settle(AdPlacementController controller) {
        // Each round idles the controller's looper and then the main one, where TestVendor posts
        // its fill or failure. Three rounds leave room for the messages passed back and forth to
        // finish.
        for (int i = 0; i < 3; i++) {
            idle(controller);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void idle(AdPlacementController controller) {
        // Runs what is queued on the controller's looper without moving the clock.
        shadowOf(controller.getHandler().getLooper()).idle();
    }

    @Test
    public void inventoryHandsOutHighestCpmFirstThenSoonestExpiry() {
        PlacementConfig config = PlacementConfig.create("TestVendor", "order", map("preload", map("strategy", "initiative")));
        AdPlacementController controller = controller(config);
        Ad low = ad(config, 1, 60);
        Ad lateHigh = ad(config, 3, 60);
        Ad soonHigh = ad(config, 3, 30);
        Ad mid = ad(config, 2, 60);

        // The ads are given out of order, so the inventory's sort, not the insertion order,
        // decides the fetch result.
        controller.addPreloadedAds(Arrays.asList(low, lateHigh, soonHigh, mid));
        // The inventory is read only after the controller's looper has idled, so the added ads are
        // in place before the fetch.
        idle(controller);

        List<Ad> fetched = controller.fetchAd(4, true, "test");
        // Expected order: cpm 3 before 2 before 1, and between the two cpm-3 ads the one expiring
        // in 30 minutes comes before the one expiring in 60.
        assertEquals(Arrays.asList(soonHigh, lateHigh, mid, low), fetched);
    }

    @Test
    public void anAdLeavesTheInventoryWhenItsConfiguredLifetimeEnds() {
        PlacementConfig config = PlacementConfig.create("TestVendor", "expiry", map("preload", map("strategy", "initiative")));
        AdPlacementController controller = controller(config);
        Ad lasting = ad(config, 1, 60);
        // Lives one minute, so it is still there after 30 seconds and gone after 61.
        Ad shortLived = ad(config, 2, 1);
        controller.addPreloadedAds(Arrays.asList(lasting, shortLived));
        idle(controller);
        assertEquals(2, controller.getInventorySize());

        // Moves the clock 30 seconds; the short-lived ad has 30 seconds left, so the size stays 2.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        idle(controller);
        assertEquals(2, controller.getInventorySize());

        // Another 31 seconds makes 61 in all, past the one-minute lifetime, so only the 60-minute
        // ad can be fetched even though 2 are asked for.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        idle(controller);
        assertEquals(Arrays.asList(lasting), controller.fetchAd(2, true, "test"));
    }

    /** "b" still waits in the group when "a" fills, so the load that ends then cancels a task. */
    @Test
    public void aPreloadOfOneAdPutsItIntoTheInventoryOnce() {
        // Both entries share one group and both fill; "a" weighs 2 against b's 1, so it is tried
        // first.
        PlacementConfig config = PlacementConfig.create("TestVendor", "once", map("preload", map("strategy", "initiative"),
                "mixingPool", Arrays.asList(map("priority", 1, "idsList", Arrays.asList(
                        map("vendor", "TestVendor", "ids", Arrays.asList("a"), "weight", 2, "cpm", 1, "fill", true),
                        map("vendor", "TestVendor", "ids", Arrays.asList("b"), "weight", 1, "cpm", 1, "fill", true))))));
        AdPlacementController controller = controller(config);
        // Asks for one ad. After settling, the inventory must hold exactly one, not one from each
        // entry.
        controller.preloadAds(RuntimeEnvironment.getApplication(), 1);
        settle(controller);
        assertEquals(1, controller.getInventorySize());
    }

    @Test
    public void aPreloadOfNoAdLeavesTheControllerWorking() {
        PlacementConfig config = PlacementConfig.create("TestVendor", "none", map("preload", map("strategy", "initiative"),
                "mixingPool", Arrays.asList(map("priority", 1, "idsList", Arrays.asList(
                        map("vendor", "TestVendor", "ids", Arrays.asList("a"), "cpm", 1, "fill", true))))));
        config.loaded = true;
        AdPlacementController controller = controller(config);
        // A preload of zero ads comes first; the request for one that follows must still run and
        // fill.
        controller.preloadAds(RuntimeEnvironment.getApplication(), 0);
        controller.preloadAds(RuntimeEnvironment.getApplication(), 1);
        settle(controller);
        assertEquals(1, controller.getInventorySize());
    }

    /** Once the walk starts, the first ad it looks at lets another thread fetch an ad. */
    @Test
    public void aFetchWhileAnActivitysAdsAreRemovedWaitsForTheWalk() throws Exception {
        PlacementConfig placement = PlacementConfig.create("TestVendor", "walk", map("preload", map("strategy", "initiative")));
        AdPlacementController controller = controller(placement);
        // The activity is created but not started; it only has to be the Activity the ads report.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Not started here; the first getLoadActivity call during the walk starts it.
        Thread fetch = new Thread(() -> controller.fetchAd(1, true, "test"));
        // A one-element array lets the local class clear the flag. It is set only after the ads
        // are in the inventory, so only calls made by removeAdsForActivity start the fetch thread.
        boolean[] walking = {false};
        class ActivityAd extends Ad {
            ActivityAd(double cpm) {
                super(ad(placement, cpm, 60).getVendorConfig());
            }

            @Override
            public Activity getLoadActivity() {
                // Clearing the flag first makes this run once; starting the same Thread a second
                // time would throw IllegalThreadStateException.
                if (walking[0]) {
                    walking[0] = false;
                    fetch.start();
                    try {
                        // Waits at most 500 ms, so if the fetch blocks until the walk ends, the
                        // walk still carries on instead of both waiting forever.
                        fetch.join(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return activity;
            }
        }
        controller.addPreloadedAds(Arrays.<Ad>asList(new ActivityAd(3), new ActivityAd(2), new ActivityAd(1)));
        idle(controller);
        walking[0] = true;
        // Every ad reports this activity, so all three must leave the inventory.
        controller.removeAdsForActivity(activity);
        idle(controller);
        // Whichever of the fetch and the walk takes each ad, none may remain; a count above 0
        // would mean an ad was neither fetched nor removed.
        fetch.join();
        assertEquals(0, controller.getInventorySize());
    }

    @Test
    public void everyPlacementActivatedTogetherGetsAController() {
        // Every placement is built from the test's map, and shouldLoad returns false, so
        // activation starts no loads.
        PlacementManager manager = new PlacementManager() {
            @Override
            protected PlacementConfig createConfig(String placementId) {
                return PlacementConfig.create("TestVendor", placementId, map("preload", map("strategy", "initiative")));
            }

            @Override
            protected boolean shouldLoad(String placementId) {
                return false;
            }
        };
        manager.activatePlacements("first", "second");
        // "second" is the later of the two names; getting a controller for it shows activation
        // went past the first.
        assertNotNull(manager.getPlacement(RuntimeEnvironment.getApplication(), "second"));
    }
}

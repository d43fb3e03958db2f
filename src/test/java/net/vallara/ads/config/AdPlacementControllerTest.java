package net.vallara.ads.config;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.common.utils.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdPlacementControllerTest {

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

    private static Ad ad(PlacementConfig config, double cpm, int expireMinutes) {
        AdVendorConfig vendorConfig = AdVendorConfig.create(map("vendor", "TestVendor", "ids", Arrays.asList("id"),
                "cpm", cpm, "expireMinutes", expireMinutes), config.placementId, config.vendor);
        return new Ad(vendorConfig) {
        };
    }

    private static AdPlacementController controller(PlacementConfig config) {
        return new AdPlacementController(RuntimeEnvironment.getApplication(), config, null);
    }

    private static void idle(AdPlacementController controller) {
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

        controller.addPreloadedAds(Arrays.asList(low, lateHigh, soonHigh, mid));
        idle(controller);

        List<Ad> fetched = controller.fetchAd(4, true, "test");
        assertEquals(Arrays.asList(soonHigh, lateHigh, mid, low), fetched);
    }

    @Test
    public void anAdLeavesTheInventoryWhenItsConfiguredLifetimeEnds() {
        PlacementConfig config = PlacementConfig.create("TestVendor", "expiry", map("preload", map("strategy", "initiative")));
        AdPlacementController controller = controller(config);
        Ad lasting = ad(config, 1, 60);
        Ad shortLived = ad(config, 2, 1);
        controller.addPreloadedAds(Arrays.asList(lasting, shortLived));
        idle(controller);
        assertEquals(2, controller.getInventorySize());

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        idle(controller);
        assertEquals(2, controller.getInventorySize());

        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        idle(controller);
        assertEquals(Arrays.asList(lasting), controller.fetchAd(2, true, "test"));
    }

    /** "b" still waits in the group when "a" fills, so the load that ends then cancels a task. */
    @Test
    public void aPreloadOfOneAdPutsItIntoTheInventoryOnce() {
        PlacementConfig config = PlacementConfig.create("TestVendor", "once", map("preload", map("strategy", "initiative"),
                "mixingPool", Arrays.asList(map("priority", 1, "idsList", Arrays.asList(
                        map("vendor", "TestVendor", "ids", Arrays.asList("a"), "weight", 2, "cpm", 1, "fill", true),
                        map("vendor", "TestVendor", "ids", Arrays.asList("b"), "weight", 1, "cpm", 1, "fill", true))))));
        AdPlacementController controller = controller(config);
        controller.preloadAds(RuntimeEnvironment.getApplication(), 1);
        for (int i = 0; i < 3; i++) {
            idle(controller);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, controller.getInventorySize());
    }
}

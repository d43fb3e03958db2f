/*
 * Runs LoadStrategy and PreemptionStrategy over a mixing pool of TestVendor entries. It checks the
 * order in which ids are tried, through the ids TestVendorAdapter records, and how many ads and
 * failures reach the strategy listener. Each test clears the recorded loads first and idles the
 * main looper, where TestVendor posts each fill or failure.
 */
package net.vallara.ads.config;

import net.vallara.ads.adadapter.TestVendorAdapter.TestVendorAdapter;
import net.vallara.ads.base.Ad;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.load.strategy.AdStrategy;
import net.vallara.ads.load.strategy.LoadStrategy;
import net.vallara.ads.load.strategy.PreemptionStrategy;
import net.vallara.error.AcbError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static net.vallara.ads.config.AdPlacementControllerTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoadStrategiesTest {

    private final List<Ad> loaded = new ArrayList<>();
    private final List<AcbError> finished = new ArrayList<>();
    /**
     * Ads from onSuccess go into loaded and errors from onFailure into finished, so a test can
     * count both.
     */
    private final AdStrategy.StrategyListener listener = new AdStrategy.StrategyListener() {
        @Override
        public void onSuccess(AdStrategy strategy, List<Ad> ads) {
            loaded.addAll(ads);
        }

        @Override
        public void onFailure(AdStrategy strategy, AcbError error) {
            finished.add(error);
        }
    };

    /**
     * One TestVendor entry with cpm 1; fill decides whether the adapter fills or fails a moment
     * after loading.
     */
    private static Map<String, Object> id(String id, int weight, boolean fill) {
        return map("vendor", "TestVendor", "ids", Arrays.asList(id), "weight", weight, "cpm", 1, "fill", fill);
    }

    /** Group "b" comes first by priority; in the other group "a5" outweighs "a1". */
    private static PlacementConfig config(boolean a5Fills, Object... more) {
        // The extra key/value pairs go ahead of mixingPool, so a test can add settings such as
        // preemption to the same placement.
        List<Object> entries = new ArrayList<>(Arrays.asList(more));
        entries.addAll(Arrays.asList("mixingPool", Arrays.asList(
                map("priority", 2, "idsList", Arrays.asList(id("a1", 1, false), id("a5", 5, a5Fills))),
                map("priority", 1, "idsList", Arrays.asList(id("b", 1, false))))));
        return PlacementConfig.create("TestVendor", "strategies", map(entries.toArray()));
    }

    /** Runs the placement's default load strategy until the main thread is idle. */
    private void startAuto(PlacementConfig config) {
        LoadStrategy strategy = new LoadStrategy(config.poolConfig, config.loadStrategy);
        strategy.setPlacement(config);
        strategy.setStrategyName("auto");
        // The listener is assigned before the strategy starts, so no callback happens without it.
        strategy.listener = listener;

        strategy.startDefault();
        // TestVendor answers on the main looper, so the loads after the first run only as the
        // looper idles.
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        TestVendorAdapter.LOADS.clear();
    }

    @Test
    public void loadStrategyTriesGroupsByPriorityAndIdsByWeight() {
        PlacementConfig config = config(true);
        startAuto(config);

        // b's group has priority 1 and runs first. In the priority 2 group, a5 (weight 5) goes
        // before a1 (weight 1), and a1 is still tried even though a5 fills.
        assertEquals(Arrays.asList("b", "a5", "a1"), TestVendorAdapter.LOADS);
        assertEquals(1, loaded.size());
        assertEquals("a5", loaded.get(0).getVendorConfig().placementIds[0]);
        // Alongside the one ad from a5, onFailure is called exactly once in this run.
        assertEquals(1, finished.size());
    }

    @Test
    public void preemptionRetriesRoundsUpToTheConfiguredNumber() {
        // a5 does not fill here, so no entry fills. The strategy may retry twice, with no gap
        // between rounds.
        PlacementConfig config = config(false, "preemption", map("enable", true, "maxRetryNumber", 2, "roundGapInSecond", 0));
        PreemptionStrategy strategy = new PreemptionStrategy(config.poolConfig, config.preemption);
        strategy.setPlacement(config);
        strategy.listener = listener;

        strategy.start(0f);
        ShadowLooper.idleMainLooper();

        // Two full rounds in the same order make six loads, followed by a single non-null failure.
        assertEquals(Arrays.asList("b", "a5", "a1", "b", "a5", "a1"), TestVendorAdapter.LOADS);
        assertEquals(0, loaded.size());
        assertEquals(1, finished.size());
        assertNotNull(finished.get(0));
    }

    /** TestVendor, like the vendors, reads its first id in load, so an entry with none throws there. */
    @Test
    public void anAdapterThatThrowsInLoadFailsItsTaskAndTheNextGroupRuns() {
        PlacementConfig config = PlacementConfig.create("TestVendor", "throws", map("mixingPool", Arrays.asList(
                map("priority", 1, "idsList", Arrays.asList(map("vendor", "TestVendor", "ids", Arrays.asList(), "cpm", 1))),
                map("priority", 2, "idsList", Arrays.asList(id("a", 1, true))))));
        startAuto(config);

        // The priority 2 group still runs after the first group's task fails, and "a" fills; one
        // failure report is recorded too.
        assertEquals(1, loaded.size());
        assertEquals(1, finished.size());
    }
}

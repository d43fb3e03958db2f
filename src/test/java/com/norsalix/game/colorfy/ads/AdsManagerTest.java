/*
 * Robolectric tests of the game's ad calls through AdsManager and AdManager, using the ad
 * library's bundled config. startSdk gives the framework the application, starts the ad SDK,
 * resumes an Activity and starts rewarded preloads before each test. idle drives every looper,
 * both the placements' own threads and the main one, while moving the clock, so loads and
 * callbacks complete. Listener results are appended to events and compared as one string at the
 * end. settle runs once more after each test because the managers are static and survive into the
 * next test.
 */
package com.norsalix.game.colorfy.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.framework.ads.AdManager;
import com.norsalix.game.colorfy.framework.ads.BannerAd;

import net.vallara.VallaRa;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.BaseRewardedAd;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.rewardad.RewardAdManager;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.expressad.ExpressAdManager;
import net.vallara.ads.interstitialad.InterstitialAdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's ad calls, run against the stand-in ad networks with the bundled library config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsManagerTest {

    /**
     * A created and resumed Activity; placements are looked up against it and the splash and
     * banner views are built in it.
     */
    private Activity activity;
    /**
     * Callback results in arrival order; tests compare events.toString(), so both order and exact
     * wording matter.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void startSdk() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        AdsManager.initAds();
        // setup() resumes the activity, which VallaRa.ActivityMonitor then reports as the current
        // one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's main activity asks for the rewarded video as it resumes.
        AdsManager.onResume(activity);
        // Preloads start here but are answered only when a test calls idle.
        AdsManager.preloadRewardAds();
    }

    /** The managers outlive a test: what it left loading is answered before the next one. */
    @After
    public void settle() {
        // One second of looper time lets loads started by the test finish here rather than during
        // the next test's checks.
        idle(1);
    }

    /** Shows the reward placement's ad; its result goes into events. */
    private void showReward() {
        // The listener receives whether the show succeeded and whether the reward was granted;
        // both land in events as one string.
        AdManager.showReward("CGReward", AdsManager.getRewardPlacement(), "test", new AdManager.RewardResultListener() {
            @Override
            public void onResult(boolean result, boolean rewarded) {
                events.add("result " + result + " rewarded " + rewarded);
            }
        });
    }

    /** Runs every looper (the placements' own threads too) as the given time passes. */
    private static void idle(int seconds) {
        // Runs seconds * 2 + 1 steps, each ending with 500 ms of main-looper time: idle(1) moves
        // 1.5 s and idle(4) moves 4.5 s.
        for (int i = 0; i <= seconds * 2; i++) {
            // Two passes per step let work that one looper posts to another, and the reply posted
            // back, both run within the same step.
            for (int round = 0; round < 2; round++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // The main looper is skipped here because idleMainLooper below runs it.
                    if (looper != Looper.getMainLooper()) {
                        shadowOf(looper).idle();
                    }
                }
                ShadowLooper.idleMainLooper();
            }
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void rewardedVideoPreloadsShowsRewardsAndCloses() {
        idle(1);
        // After one second of idling the preloaded rewarded ad is ready, so prepareReward reports
        // true.
        assertTrue(AdManager.prepareReward(AdsManager.getRewardPlacement(), "test"));

        showReward();
        // Nothing is reported synchronously; the show and its close run only when the loopers are
        // driven.
        assertTrue(events.isEmpty());
        idle(4);
        assertEquals("[result true rewarded true]", events.toString());
    }

    @Test
    public void sdkStartsWithTheGamesPlacementsActive() {
        assertSame(RuntimeEnvironment.getApplication(), AppContext.getContext());
        // onResume in startSdk made the monitor record this activity.
        assertSame(activity, VallaRa.ActivityMonitor.getCurrentActivity());
        for (String placement : new String[]{"Enter2", "Homepage2"}) {
            assertNotNull(InterstitialAdManager.getInstance().getController(activity, placement));
        }
        assertNotNull(ExpressAdManager.getInstance().getController(activity, "Banner2"));
    }

    @Test
    public void aPlacementWithNoReadyAdAnswersNoAtOnce() {
        idle(1);
        // Each fetch takes ready ads out of the placement, and the loop ends once none is left; a
        // fetch that left the count unchanged would keep it spinning.
        while (RewardAdManager.getReadyCount(AdsManager.getRewardPlacement()) > 0) {
            RewardAdManager.fetch(AdsManager.getRewardPlacement());
        }
        // The networks answer the new preload on the main thread, which has not run yet.
        assertFalse(AdManager.prepareReward(AdsManager.getRewardPlacement(), "test"));
        showReward();
        // With no ready ad, the listener is called before showReward returns, so no idling is
        // needed for this check.
        assertEquals("[result false rewarded false]", events.toString());
    }

    @Test
    public void aRewardedVideoThatFailsAsItIsShownAnswersNo() {
        idle(1);
        // One ready ad is taken only to borrow its vendor config and its CPM for the injected ad.
        final BaseRewardedAd ready = RewardAdManager.fetch(AdsManager.getRewardPlacement()).get(0);
        // An ad ranked first whose vendor fails as it is shown.
        List<Ad> failing = new ArrayList<>();
        failing.add(new BaseRewardedAd(ready.getVendorConfig()) {
            @Override
            public float getCpm() {
                // One above the real ad's CPM so the injected ad outranks it.
                return ready.getCpm() + 1;
            }

            @Override
            protected void onShow() {
                throw new IllegalStateException("the vendor cannot show it");
            }
        });
        // The failing ad is placed directly among the placement's preloaded ads.
        RewardAdManager.getInstance().placementManager.getPlacement(activity, AdsManager.getRewardPlacement()).addPreloadedAds(failing);
        idle(1);
        showReward();
        // The exception thrown from onShow ends as a false, unrewarded result in the listener
        // rather than escaping to the test.
        assertEquals("[result false rewarded false]", events.toString());
    }

    @Test
    public void interstitialPreloadsAndShowsOnlyOnceItsIntervalAfterTheLastHasPassed() throws Exception {
        // The session's periodic preload.
        AdsManager.preloadAds();
        idle(1);
        AdManager.InterstitialResultListener record = new AdManager.InterstitialResultListener() {
            @Override
            public void onResult(boolean result) {
                events.add("closed " + result);
            }
        };
        // The first show succeeds; its close is reported only after idling.
        AdsManager.showInterstitial("Enter2", "Enter", record);
        idle(4);
        // Called right after the first one, so it is refused and its false result is recorded
        // before the third call.
        AdsManager.showInterstitial("Homepage2", "Homepage", record);
        // a minute after the last one
        Field last = AdManager.class.getDeclaredField("lastInterstitialTime");
        last.setAccessible(true);
        last.set(null, System.currentTimeMillis() - 61000);
        AdsManager.showInterstitial("Homepage2", "Homepage", record);
        idle(4);
        assertEquals("[closed true, closed false, closed true]", events.toString());
    }

    @Test
    public void expressAdFillsTheBannerView() {
        idle(1);
        FrameLayout container = new FrameLayout(activity);
        BannerAd banner = new BannerAd("Banner2", container);
        // The ad view is attached to the container, and the container to the activity, before
        // loading, so the filled ad has a parent on screen.
        container.addView(banner.expressAdView);
        activity.setContentView(container);
        // The listener is set before loadAd, so the result is reported through it once idle runs.
        banner.loadListener = new BannerAd.BannerLoadListener() {
            @Override
            public void onLoadFinished(boolean loadResult) {
                events.add("prepared " + loadResult);
            }
        };
        banner.loadAd();
        idle(2);
        assertEquals("[prepared true]", events.toString());
        // A filled express ad places at least one child view inside expressAdView.
        assertTrue(banner.expressAdView.getChildCount() > 0);
    }

    @Test
    public void splashShowsAndIsDismissed() {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdsManager.showSplashAd(activity, container, "Splash", new AdsManager.AdsCallback() {
            @Override
            public void onFinished() {
                events.add("finished");
            }
        });
        // After 1.5 s of looper time the splash is on screen, and the callback has not fired
        // because the splash is still showing.
        idle(1);
        assertTrue(events.isEmpty());
        assertTrue(container.getChildCount() > 0);
        // A further 4.5 s lets the splash run out and call onFinished exactly once.
        idle(4);
        assertEquals("[finished]", events.toString());
    }

    @Test
    public void aSplashVendorThatFailsGivesWayToTheNext() {
        // The adapter map is copied, and its gdtsplash entry is replaced by an empty map, so that
        // vendor has no settings and fails.
        Map<String, Object> adapters = new HashMap<>(AppConfig.getMap("adAdapter"));
        adapters.put("gdtsplash", new HashMap<String, Object>());
        AppConfig.put("adAdapter", adapters);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdsManager.showSplashAd(activity, container, "Splash", new AdsManager.AdsCallback() {
            @Override
            public void onFinished() {
                events.add("finished");
            }
        });
        idle(1);
        // Exactly one view fills the container: the splash of the vendor next in line.
        assertEquals(1, container.getChildCount());
        assertTrue(events.isEmpty());
        idle(4);
        assertEquals("[finished]", events.toString());
    }
}

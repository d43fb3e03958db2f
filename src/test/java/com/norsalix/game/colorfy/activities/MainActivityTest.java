/*
 * Robolectric tests that launch the game's start screen and drive its tabs, picture cells, splash
 * ad, dialogs and preview button. Each test's custom Application clears static state before the
 * real startup, and start() waits for the picture repository, builds MainActivity and lets queued
 * work finish. Assertions read the view tree through the texts() and pictureCells() walkers,
 * capture launches through the activity shadow, and look up dialogs among the support fragments.
 * Tests that change static config or preferences restore them or rely on the fresh Application of
 * the next test.
 */
package com.norsalix.game.colorfy.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ihs.commons.upgrade.a_2;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.ColorfyApplication;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeManager;
import com.norsalix.game.colorfy.dialog.IntroduceDialog;
import com.norsalix.game.colorfy.dialogs.LevelUpDialog;
import com.norsalix.game.colorfy.dialogs.UpgradeDialog;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.manager.PreviewState;
import com.norsalix.game.colorfy.picture.GameState;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.MyArtRedDot;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;
import com.norsalix.game.colorfy.picture.data.impl.PictureItem;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;
import com.norsalix.game.colorfy.storage.PictureDataStore;
import com.norsalix.game.colorfy.storage.PixelDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.config.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen as the manifest starts it: the game's Application, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainActivityTest.FreshStart.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** The game's Application on a fresh install: the data singletons of an earlier test go first. */
    public static class FreshStart extends ColorfyApplication {
        /**
         * Runs once per test, before any activity is built, so the cleared singletons are rebuilt
         * by the super call rather than reused.
         */
        @Override
        public void onCreate() {
            try {
                // Every class in this array is cleared through the same static field name
                // "instance"; a class with a differently named field needs its own set() call, as
                // GridPicture does below.
                for (Class<?> c : new Class<?>[]{PixelDatabaseHelper.class, PictureDataStore.class,
                        PictureRepositoryImpl.class, DailyChallengeManager.class, GameState.class, a_2.class}) {
                    set(c, "instance", null);
                }
                set(GridPicture.class, "sInstance", null);
                set(MyArtRedDot.class, "lastLoadedCount", -1);
                set(MyArtRedDot.class, "redDotCount", -1);
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so a missing or renamed field stops
                // the application start here with an unchecked exception.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** The game's Application as build 34, older than the upgrade version in the config. */
    public static class Build34 extends FreshStart {
        @Override
        public void onCreate() {
            // Written before super.onCreate so that anything reading the package info during
            // startup already sees 34.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionCode = 34;
            super.onCreate();
        }
    }

    /**
     * getDeclaredField finds only fields declared on c itself, not inherited ones, and the null
     * receiver means only static fields can be set.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper for a while, letting the loader and image threads deliver. */
    static void settle() throws InterruptedException {
        // 30 rounds give 1.5 s of main-looper time in 50 ms steps, while the 10 ms real sleeps
        // (about 300 ms in all) let background threads post their results between steps.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static ActivityController<MainActivity> start() throws InterruptedException {
        // Polls for at most 500 × 10 ms = 5 s of real time; if the repository is still not
        // initialized the activity is built anyway.
        for (int i = 0; i < 500 && !PictureRepositoryImpl.getInstance().isInitialized(); i++) {
            Thread.sleep(10);
        }
        // setup() takes the activity through create, start, resume and becoming visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * Collects depth first, in layout order, the non-empty text of every shown TextView; isShown
     * also checks ancestors, so text under a hidden parent is left out.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The shown picture cells whose image has loaded. */
    static List<View> pictureCells(View view) {
        List<View> cells = new ArrayList<>();
        View image = view.findViewById(R.id.picture_item_bg);
        // findViewById also matches the view itself and its deeper descendants, so the parent
        // check picks only the cell that holds the image directly and skips the containers above
        // it.
        if (view.isShown() && image != null && image.getParent() == view && ((ImageView) image).getDrawable() != null) {
            cells.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells.addAll(pictureCells(((ViewGroup) view).getChildAt(i)));
            }
        }
        return cells;
    }

    static void selectTab(Activity activity, int tabLayoutId, int index) throws InterruptedException {
        ((TabLayout) activity.findViewById(tabLayoutId)).getTabAt(index).select();
        settle();
    }

    @Test
    public void startShowsTheTwoTabsWithTheLibrarysLevelsAndPictures() throws Exception {
        View screen = start().get().findViewById(R.id.main_view_pager);
        // The root view is walked so that the tab labels outside the pager are included as well.
        List<String> texts = texts(screen.getRootView());

        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("HOME", "MINE", "Gallery", "Daily", "Lv. 1", "Level 1")));
        // Exactly three cells of the gallery list must have a drawable by the time start() has
        // settled.
        assertEquals(3, pictureCells(screen.getRootView().findViewById(R.id.refresh_main_recycle_view)).size());
    }

    @Test
    public void aTapOnAPictureOpensThePaintingScreen() throws Exception {
        MainActivity activity = start().get();
        pictureCells(activity.findViewById(R.id.refresh_main_recycle_view)).get(0).performClick();

        // Robolectric records the launch intent instead of starting DrawingActivity, so its extras
        // can be inspected.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(PictureRepositoryImpl.getInstance().getPicture(intent.getStringExtra("PICTURE_ID")));
    }

    @Test
    public void theGallerysDailyCardOpensTodaysPicture() throws Exception {
        MainActivity activity = start().get();
        // The first tv_button found in the gallery list is taken as the daily card's button.
        activity.findViewById(R.id.refresh_main_recycle_view).findViewById(R.id.tv_button).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(DailyChallengeManager.getInstance().getCurrentDay().tasks.get(0).getPictureId(), intent.getStringExtra("PICTURE_ID"));
    }

    @Test
    public void aColdStartShowsTheSplashAdOverTheHomeScreenUntilItEndsOrHasNoPlacement() throws Exception {
        View splash = start().get().findViewById(R.id.splash_container);
        assertTrue(texts(splash).contains("Ad gdt-splash"));
        // Three more seconds of looper time must be enough for the splash to end by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, splash.getVisibility());

        // AppConfig is static, so the original map is kept and put back in the finally block;
        // otherwise later tests would inherit the altered placement.
        Map<String, Object> splashAds = AppConfig.getMap("splashAds");
        AppConfig.put("splashAds", new HashMap<String, Object>());
        try {
            // With an empty splashAds map there is no placement, and the container is already gone
            // right after setup.
            assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.splash_container).getVisibility());

            // a vendor without ids is passed over for the next one
            Map<String, Object> gdt = new HashMap<>();
            gdt.put("vendor", "GdtSplash");
            gdt.put("weight", 2);
            Map<String, Object> toutiao = new HashMap<>();
            toutiao.put("vendor", "ToutiaoSplash");
            toutiao.put("ids", Arrays.asList("tt-splash"));
            AppConfig.put("splashAds", Collections.singletonMap("Splash", Collections.singletonMap("mixingPool",
                    Collections.singletonList(Collections.singletonMap("idsList", Arrays.asList(gdt, toutiao))))));
            assertTrue(texts(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.splash_container)).contains("Ad tt-splash"));
        } finally {
            AppConfig.put("splashAds", splashAds);
        }
    }

    @Test
    public void theDailyScreenShowsTodaysPicture() throws Exception {
        MainActivity activity = start().get();
        selectTab(activity, R.id.home_tab_layout, 1);

        View daily = activity.findViewById(R.id.daily_recycle_view);
        TextView date = daily.findViewById(R.id.daily_today_date_text);
        // Compares against today's date in the default locale, with the full month name, day and
        // four-digit year.
        assertEquals(new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(new Date()), date.getText().toString());
        assertNotNull(((ImageView) daily.findViewById(R.id.daily_item_image)).getDrawable());
    }

    @Test
    public void myArtListsAStartedPictureWithItsMark() throws Exception {
        ActivityController<MainActivity> controller = start();
        Picture picture = PictureRepositoryImpl.getInstance().getPicture("Fantasy_1.png");
        // The picture is changed before the My Art tab is selected, so the tab builds its list
        // with this change.
        picture.setPaintStatus(PictureItem.PaintStatus.START);
        picture.touch();
        selectTab(controller.get(), R.id.main_tab_layout, 1);

        List<View> cells = pictureCells(controller.get().findViewById(R.id.myArt_recyclerView));
        // Only this picture should appear in My Art, and its red dot must be visible.
        assertEquals(1, cells.size());
        assertEquals(View.VISIBLE, cells.get(0).findViewById(R.id.item_red_dot).getVisibility());
    }

    @Test
    public void theIntroductionShowsOnlyOnTheFirstStart() throws Exception {
        // Both activities run in the same FreshStart application and preferences, so what the
        // first start records keeps the dialog from appearing on the second.
        assertTrue(dialogShown(start().get(), IntroduceDialog.class));
        assertFalse(dialogShown(start().get(), IntroduceDialog.class));
    }

    @Test
    public void aLevelUpReturnsToTheHomeTabAndShowsTheLevelUpDialogOnce() throws Exception {
        ActivityController<MainActivity> controller = start();
        selectTab(controller.get(), R.id.main_tab_layout, 1);
        // Experience from these two pictures lifts the user from level 1 to level 2, as the
        // "Level.2" text below confirms.
        UserLevelManager.addPictureExp(PictureRepositoryImpl.getInstance().getPicture("Animal_1.png"));
        UserLevelManager.addPictureExp(PictureRepositoryImpl.getInstance().getPicture("Fantasy_1.png"));
        assertTrue(UserLevelManager.isLevelUp());

        // Pausing and resuming is what brings the pending level-up to the screen; afterwards the
        // pager is back on item 0 and the flag has been consumed.
        controller.pause().resume();
        settle();
        MainActivity activity = controller.get();
        assertEquals(0, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.main_view_pager)).getCurrentItem());
        assertTrue(dialogShown(activity, LevelUpDialog.class));
        assertTrue(texts(findDialog(activity, LevelUpDialog.class).getView()).contains("Level.2"));
        assertFalse(UserLevelManager.isLevelUp());
    }

    @Test
    public void aTapKeepsThePreviewOnForItsDurationAndAHoldEndsItOnRelease() throws Exception {
        MainActivity activity = start().get();
        // The listener is private, so it is read by reflection from this activity.
        Field field = MainActivity.class.getDeclaredField("previewTouchListener");
        field.setAccessible(true);
        View.OnTouchListener button = (View.OnTouchListener) field.get(activity);

        touch(button, activity, MotionEvent.ACTION_DOWN);
        touch(button, activity, MotionEvent.ACTION_UP);
        assertTrue(PreviewState.isPreviewing());
        // A quick tap leaves the preview on; 3100 ms of looper time must be enough to end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(PreviewState.isPreviewing());

        touch(button, activity, MotionEvent.ACTION_DOWN);
        assertTrue(PreviewState.isPreviewing());
        // SystemClock.sleep advances Robolectric's simulated clock and Thread.sleep advances real
        // time, both by 400 ms, so the press counts as a hold whichever clock is read.
        SystemClock.sleep(400);
        Thread.sleep(400);
        touch(button, activity, MotionEvent.ACTION_UP);
        assertFalse(PreviewState.isPreviewing());
    }

    @Test
    @Config(application = Build34.class)
    public void anOlderBuildGetsTheUpgradeDialogWithTheVersionNameAlsoFromTheCachedFlags() throws Exception {
        String text = "Version 1.0 is available. Update now to get the latest pictures and features.";
        assertTrue(texts(findDialog(start().get(), UpgradeDialog.class).getView()).contains(text));

        // Four hours later in a new process: the flags fetched above, within 6 hours, raise it.
        set(a_2.class, "instance", null);
        // 4 × 3600 × 1000 = 14,400,000 ms, within int range, so the subtraction from the long
        // timestamp is exact.
        PrefsUtils.putLongIn("appUpgrade", "key_last_showed_time", System.currentTimeMillis() - 4 * 3600 * 1000);
        assertTrue(texts(findDialog(start().get(), UpgradeDialog.class).getView()).contains(text));
    }

    static void touch(View.OnTouchListener listener, MainActivity activity, int action) {
        // The events have zero times, zero coordinates and no meta state; only the action differs
        // between calls.
        listener.onTouch(activity.previewButton, MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static Fragment findDialog(MainActivity activity, Class<?> type) {
        // Searches only the activity's top-level fragments, not fragments nested in other
        // fragments, and returns the first one of the type or null.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    static boolean dialogShown(MainActivity activity, Class<?> type) {
        return findDialog(activity, type) != null;
    }
}

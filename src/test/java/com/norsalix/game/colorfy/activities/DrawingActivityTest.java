/*
 * Robolectric tests of the painting screen. Before each test the cached grid is cleared and a 6x6
 * bitmap is written to the picture's file. open() starts DrawingActivity with the intent
 * DrawLauncher builds, and tap() turns cell coordinates into touches using the view's offset and
 * scale. Assertions read cell colours from the GridPicture, prop counts from the tool classes, and
 * dialogs from the fragment manager or ShadowDialog. The ad tests use idleAllLoopers so that work
 * on the ad placements' loopers moves along with the main looper's clock.
 */
package com.norsalix.game.colorfy.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.activities.level.LevelNoticeActivity;
import com.norsalix.game.colorfy.ads.AdsManager;
import com.norsalix.game.colorfy.dialogs.TutorialDialog;
import com.norsalix.game.colorfy.dialogs.WatchAdDialog;
import com.norsalix.game.colorfy.framework.ads.AdManager;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.painting.highlight.HintSpot;
import com.norsalix.game.colorfy.painting.tool.BombTool;
import com.norsalix.game.colorfy.painting.tool.BrushTool;
import com.norsalix.game.colorfy.painting.tool.HintTool;
import com.norsalix.game.colorfy.painting.view.ColoringView;
import com.norsalix.game.colorfy.painting.view.PropView;
import com.norsalix.game.colorfy.painting.view.SingleBrushCompleteView;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;
import com.norsalix.game.colorfy.picture.data.impl.PictureItem;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.rewardad.RewardAdManager;
import net.vallara.ads.config.AdPlacementController;
import net.vallara.ads.expressad.ExpressAdManager;
import net.vallara.ads.expressad.ExpressAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The painting screen on a 6x6 picture: red in the 4 left columns (colour 1 of the palette), blue
 * in the 2 right ones (colour 2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingActivityTest {
    /**
     * Opaque colours, so they pass through the PNG unchanged and cell colours can be compared with
     * them exactly.
     */
    static final int RED = Color.rgb(230, 40, 40);
    static final int BLUE = Color.rgb(40, 40, 230);
    /**
     * Width and height in cells; each cell is one pixel of the bitmap written in setUp.
     */
    static final int SIZE = 6;
    /**
     * Controller of the latest open(), so a test can pause, stop and destroy that screen before
     * opening it again.
     */
    private ActivityController<DrawingActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Registers the test application before the picture and its file path are looked up below.
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // Without this a grid built and painted by an earlier test would be reused instead of one
        // read from the file written below.
        resetGridCache();
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                // Columns x = 0 to 3 are red and x = 4 and 5 blue, each over the full height.
                bitmap.setPixel(x, y, x < 4 ? RED : BLUE);
            }
        }
        // The parent folders are created first, since the picture's folder may not exist yet.
        File file = new File(PathUtils.getPictureFile(picture()));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The picture the repository hands out before its catalogue is loaded. */
    static Picture picture() {
        return PictureRepositoryImpl.getInstance().getPicture("Fantasy_25.png");
    }

    /** Pictures are kept by id once built; a reopening in another process builds it from its files. */
    static void resetGridCache() throws Exception {
        // Sets the private static field sInstance to null through reflection, so the next lookup
        // has nothing cached.
        Field instance = GridPicture.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs everything that falls due, such
        // as posted delays and animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Waits for the background save of the picture's files. */
    static void waitForSave(Picture picture) throws InterruptedException {
        // The record file is polled up to 100 times at 50 ms, about 5 s at most, then 200 ms more
        // pass whether or not it appeared.
        File sequence = new File(picture.getRecordPath());
        for (int i = 0; i < 100 && !sequence.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    private DrawingActivity open() {
        // A bare, set-up Activity launches the painting screen, so the intent carries exactly what
        // DrawLauncher puts in it.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DrawLauncher.startDrawActivity(home, picture(), new DrawLauncher.DrawSource(DrawLauncher.DrawSource.DrawSourceType.MY_ART_SOURCE));
        // Robolectric records the started intent instead of launching it; it is read back here to
        // build DrawingActivity.
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        // Lets tasks posted during setup run before the test touches the views.
        idle();
        return controller.get();
    }

    private static GridPicture grid(Activity activity) {
        // Read from the repository's picture; the activity argument is not read.
        return (GridPicture) picture().getPictureInfo();
    }


    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the middle of a cell of the canvas. */
    private static void tap(DrawingActivity activity, int cellX, int cellY) {
        ColoringView view = (ColoringView) activity.findViewById(R.id.coloring_view);
        // Screen point = offset + (cell + 0.5) * scale; with offset 10, scale 50 and cell 5 that
        // is 10 + 5.5 * 50 = 285, the cell's middle.
        float x = view.offsetX + (cellX + 0.5f) * view.scale;
        float y = view.offsetY + (cellY + 0.5f) * view.scale;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // A down and an up at the same point, with no time between them, make a tap.
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static void selectColour(DrawingActivity activity, int index) {
        ((LinearLayout) activity.findViewById(R.id.palette)).getChildAt(index).performClick();
        idle();
    }

    @Test
    public void paintsTheSelectedColourAndReadsItBackOnReopening() throws Exception {
        DrawingActivity activity = open();
        // Blue is selected, so the tap on (5, 0), a blue cell, paints it correctly.
        selectColour(activity, 1);
        tap(activity, 5, 0);
        GridPicture grid = grid(activity);
        assertEquals(BLUE, grid.getCellColor(5, 0));
        assertEquals(PictureItem.PaintStatus.PAINTING, grid.project.getPaintStatus());

        // Destroying the screen starts the background save that waitForSave waits for.
        controller.pause().stop().destroy();
        waitForSave(grid.project);
        // With the cache cleared, the reopened screen must read the grid from the saved files.
        resetGridCache();
        GridPicture reopened = grid(open());
        // A different object shows that the grid was rebuilt, not taken from the cache.
        assertNotEquals(grid, reopened);
        assertEquals(BLUE, reopened.getCellColor(5, 0));
        // Cell (4, 0) was never tapped and stays 0.
        assertEquals(0, reopened.getCellColor(4, 0));
    }

    @Test
    public void brushPaintsOnlyItsOwnColourAndASecondWrongTapClears() {
        DrawingActivity activity = open();
        GridPicture grid = grid(activity);
        // No colour was picked, so the brush is red, while column 4 is blue: this tap is wrong.
        tap(activity, 4, 1);
        // a wrong colour shows translucent
        assertEquals(Color.argb(102, Color.red(RED), Color.green(RED), Color.blue(RED)), grid.getCellColor(4, 1));
        // A second tap on the wrongly painted cell clears it back to 0.
        tap(activity, 4, 1);
        assertEquals(0, grid.getCellColor(4, 1));
        // Red on a red cell is correct; then blue is picked and the same cell is tapped again.
        tap(activity, 0, 1);
        selectColour(activity, 1);
        tap(activity, 0, 1);
        // a cell done in its colour is kept
        assertEquals(RED, grid.getCellColor(0, 1));
    }

    @Test
    public void theHintSpotOfAWrongTapStaysForItsTimeThenFades() {
        // advance() reads the elapsed looper time: at 400 ms, inside the 500 ms given, alpha is
        // still 1, and at 600 ms it has dropped.
        HintSpot spot = new HintSpot(new Point(0, 0), RED, 500);
        idleFor(400);
        spot.advance();
        assertEquals(1.0, spot.alpha, 0);
        idleFor(200);
        spot.advance();
        assertTrue(spot.alpha < 1.0);
    }

    @Test
    public void theBrushCompleteViewDrawsItsCheck() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        SingleBrushCompleteView view = new SingleBrushCompleteView(parent.getContext());
        // Added at 60x60 to a parent that is measured and laid out, so the view has a size to draw
        // in.
        parent.addView(view, 60, 60);
        parent.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 60, 60);
        // Fraction 1 sets the sweep to its end, so the whole check is drawn without running the
        // animation.
        view.sweepAnimator.setCurrentFraction(1);
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // Drawn through the parent; 0.38 * 60 = 22.8 and 0.8 * 60 = 48 give the pixel (23, 48).
        parent.draw(new Canvas(bitmap));
        // the check's corner, at 0.38 and 0.8 of its size
        assertEquals(Color.BLACK, bitmap.getPixel(23, 48));
    }

    @Test
    public void finishingThePictureAddsExperienceAndShowsTheLevelNotice() {
        DrawingActivity activity = open();
        GridPicture grid = grid(activity);
        // Taps all 4 * 6 = 24 red cells with the default red brush.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < SIZE; y++) {
                tap(activity, x, y);
            }
        }
        // red is done, so the palette moved on to blue; the picture is not finished yet
        assertTrue(((BrushTool) ((ColoringView) activity.findViewById(R.id.coloring_view)).getCurrentPen()).colorSelection.regionId == BLUE);
        // The 2 * 6 = 12 blue cells are still empty.
        assertFalse(grid.isFinished());
        // Taps the 12 blue cells with the blue the palette moved to.
        for (int x = 4; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                tap(activity, x, y);
            }
        }
        assertTrue(grid.isFinished());
        assertEquals(PictureItem.PaintStatus.FINISHED, grid.project.getPaintStatus());
        // Finishing the picture adds experience.
        assertTrue(UserLevelManager.getExpGained() > 0);
        // After a second the screen finishes itself and starts LevelNoticeActivity with the
        // picture's id.
        idleFor(1000);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LevelNoticeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Fantasy_25.png", next.getStringExtra("PICTURE_ID"));
    }

    @Test
    public void bombPaintsTheSquareAroundItsCellAndIsUsedUp() {
        // One bomb is in stock before opening, so the bomb prop can be picked.
        BombTool.addCount(1);
        DrawingActivity activity = open();
        GridPicture grid = grid(activity);
        ColoringView view = (ColoringView) activity.findViewById(R.id.coloring_view);
        selectColour(activity, 1);
        // Paints blue cell (4, 4) first; the bomb's square must still leave it blue.
        tap(activity, 4, 4);
        View bomb = activity.findViewById(R.id.prop_bomb_view);
        // The prop view answers an ACTION_UP alone, so no down is sent.
        touch(bomb, MotionEvent.ACTION_UP, 1, 1);
        idle();
        assertTrue(view.getCurrentPen() instanceof BombTool);
        // Cells x and y from 1 to 5, that is 3 plus or minus 2.
        tap(activity, 3, 3);
        // five by five around (3, 3), each cell with its own colour, whatever colour is selected
        for (int x = 1; x <= 5; x++) {
            for (int y = 1; y <= 5; y++) {
                assertEquals(x < 4 ? RED : BLUE, grid.getCellColor(x, y));
            }
        }
        // (0, 0) lies outside the square and stays empty.
        assertEquals(0, grid.getCellColor(0, 0));
        // The single bomb was spent.
        assertEquals(0, BombTool.getCount());
        // with no bomb left the brush comes back
        assertTrue(view.getCurrentPen() instanceof BrushTool);
        // The blue brush on red cell (0, 0) is wrong, so the cell shows translucent blue at alpha
        // 102.
        tap(activity, 0, 0);
        assertEquals(Color.argb(102, Color.red(BLUE), Color.green(BLUE), Color.blue(BLUE)), grid.getCellColor(0, 0));
    }

    @Test
    public void hintZoomsToACellLeftInTheSelectedColour() {
        // Two hints, so one use leaves exactly 1.
        HintTool.addCount(2);
        DrawingActivity activity = open();
        GridPicture grid = grid(activity);
        ColoringView view = (ColoringView) activity.findViewById(R.id.coloring_view);
        selectColour(activity, 1);
        // One blue cell is painted first; the hint must point at another.
        tap(activity, 4, 0);
        touch(activity.findViewById(R.id.prop_hint_view), MotionEvent.ACTION_UP, 1, 1);
        // A second for the zoom to reach its end.
        idleFor(1000);
        assertEquals(1, HintTool.getCount());
        // The hint zooms all the way in.
        assertEquals(view.maxScale, view.scale, 0.01f);
        // Turns the view's centre back into a cell: (centre - offset) / scale - 0.5, rounded; with
        // centre 180, offset -120 and scale 60 that is 300 / 60 - 0.5 = 4.5, rounded to 5.
        int x = Math.round((view.viewWidth / 2f - view.offsetX) / view.scale - 0.5f);
        int y = Math.round((view.viewHeight / 2f - view.offsetY) / view.scale - 0.5f);
        // The centred cell belongs to blue and is still empty.
        assertEquals(BLUE, grid.getCellGroupId(x, y));
        assertEquals(0, grid.getCellColor(x, y));
    }

    @Test
    public void aFallingAdPropGivesBombsAfterTheRewardedAd() {
        // Ads are set up and a rewarded ad preloaded; a second of every looper lets the load
        // finish.
        AdsManager.initAds();
        DrawingActivity activity = open();
        AdsManager.onResume(activity);
        AdsManager.preloadRewardAds();
        idleAllLoopers(1);
        // Count before the reward, so the test holds whatever earlier tests left.
        int bombs = BombTool.getCount();
        touch(activity.findViewById(R.id.award_prop_view), MotionEvent.ACTION_UP, 1, 1);
        idle();
        WatchAdDialog dialog = (WatchAdDialog) activity.getSupportFragmentManager().findFragmentByTag("WatchAdDialog");
        // The dialog's button asks for the rewarded ad.
        dialog.getView().findViewById(R.id.btn).performClick();
        // the stand-in ad rewards after 3 s, then the prop flies to its slot
        idleAllLoopers(5);
        // an ad prop grants gift_number bombs, 3 by default
        assertEquals(bombs + 3, BombTool.getCount());
        // The prop's label shows the new count as text.
        assertEquals(String.valueOf(bombs + 3), ((PropView) activity.findViewById(R.id.prop_bomb_view)).numberView.getText().toString());
    }

    @Test
    public void theHintButtonShowsARewardedAdOverThePaintingScreenEachTimeAndThenItsCount() {
        AdsManager.initAds();
        DrawingActivity activity = open();
        AdsManager.onResume(activity);
        selectColour(activity, 1);
        // the ads an earlier test left loaded go first
        while (RewardAdManager.getReadyCount(AdsManager.getRewardPlacement()) > 0) {
            // Each fetch takes one ready ad out, so the count below starts from zero.
            RewardAdManager.fetch(AdsManager.getRewardPlacement());
        }
        // Two rounds, so the ad must be offered again after the first reward; each round must end
        // with one hint.
        for (int i = 0; i < 2; i++) {
            AdsManager.preloadRewardAds();
            idleAllLoopers(1);
            // Exactly one ad is ready before each tap.
            assertEquals(1, RewardAdManager.getReadyCount(AdsManager.getRewardPlacement()));
            // a tap uses the hint there is, then with none left offers the ad
            touch(activity.findViewById(R.id.prop_hint_view), MotionEvent.ACTION_UP, 1, 1);
            idle();
            // The dialog's context wraps the painting activity, so the ad shows over this screen.
            assertEquals(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
            // Five seconds for the reward and the count update.
            idleAllLoopers(5);
            // The reward restores one hint.
            assertEquals(1, HintTool.getCount());
            assertEquals("1", ((PropView) activity.findViewById(R.id.prop_hint_view)).numberView.getText().toString());
        }
    }

    @Test
    public void theTutorialShowsUntilItIsFinishedOnceThenThePressGuideOnce() {
        // Closed before the tutorial is finished, so the next opening must show it again.
        open();
        controller.pause().stop().destroy();
        TutorialDialog tutorial = (TutorialDialog) open().getSupportFragmentManager().findFragmentByTag("TutorialDialog");
        // Three pages, each moved on with its continue button and given a second for the change.
        for (int page = 0; page < 3; page++) {
            tutorial.getView().findViewById(R.id.text_continue).performClick();
            idleFor(1000);
        }
        controller.pause().stop().destroy();
        // After one finished tutorial the next opening shows only the press guide.
        assertNull(open().getSupportFragmentManager().findFragmentByTag("TutorialDialog"));
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("PressGuideDialog"));
        controller.pause().stop().destroy();
        // The press guide shows on one opening only; later openings show neither.
        assertNull(open().getSupportFragmentManager().findFragmentByTag("PressGuideDialog"));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("TutorialDialog"));
    }

    @Test
    public void openingShowsTheEnterInterstitialThenTheGuideAndTheBannerAndBackTheHomepageOne() throws Exception {
        // frames run as time passes, so the ad stays up while the prop falls
        ShadowChoreographer.setPaused(true);
        // Ads are loaded from a plain activity before the painting screen opens, so the entry
        // interstitial is ready at once.
        AdsManager.initAds();
        AdsManager.onResume(Robolectric.buildActivity(Activity.class).setup().get());
        AdsManager.preloadAds();
        idleAllLoopers(1);
        DrawingActivity activity = open();
        // The entry interstitial is recognized by the text "enter2" in its dialog.
        assertTrue(MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("enter2"));
        // The tutorial waits while the interstitial is up.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TutorialDialog"));
        // Four seconds let the ad close; then the tutorial and the banner appear.
        idleAllLoopers(4);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TutorialDialog"));
        View banner = activity.findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner container's first child holds a loaded ad view.
        assertTrue(((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildCount() > 0);

        // a minute later
        Field last = AdManager.class.getDeclaredField("lastInterstitialTime");
        // Moves the last interstitial time 61000 ms, 61 s, into the past.
        last.setAccessible(true);
        last.set(null, System.currentTimeMillis() - 61000);
        activity.onBackPressed();
        // Back brings up the interstitial with the text "homepage2" instead of closing at once.
        assertTrue(MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("homepage2"));
        assertFalse(activity.isFinishing());
        // Four seconds let the ad close, after which the screen finishes.
        idleAllLoopers(4);
        assertTrue(activity.isFinishing());
    }

    /** The painting screen once its banner shows an ad. */
    private DrawingActivity openWithBanner() {
        AdsManager.initAds();
        DrawingActivity activity = open();
        // Three seconds for the banner to load and show its ad.
        idleAllLoopers(3);
        return activity;
    }

    private static ExpressAdView banner(DrawingActivity activity) {
        // The ad view is the container's first child.
        return (ExpressAdView) ((ViewGroup) activity.findViewById(R.id.banner_container)).getChildAt(0);
    }

    /** The banner follows its visibility: shown again, it switches to another ad. */
    private static void hideAndShowBanner(DrawingActivity activity) {
        View container = activity.findViewById(R.id.banner_container);
        // Each change is followed by looper time, so the banner sees both the hiding and the
        // showing.
        container.setVisibility(View.GONE);
        idleAllLoopers(2);
        container.setVisibility(View.VISIBLE);
        idleAllLoopers(3);
    }

    @Test
    public void aBannerMovedToAnotherParentStillSwitchesWhenHiddenAndShown() {
        DrawingActivity activity = openWithBanner();
        ExpressAdView banner = banner(activity);
        // The ad shown before the move, kept for comparison.
        Ad shown = banner.currentAd.ad;
        ViewGroup container = (ViewGroup) banner.getParent();
        // Detached and attached again; the banner must still follow its visibility afterwards.
        container.removeView(banner);
        container.addView(banner);
        hideAndShowBanner(activity);
        assertNotEquals(shown, banner.currentAd.ad);
    }

    @Test
    public void aBannerAdWithNoViewIsDroppedSoTheNextPrepareShowsAnother() {
        DrawingActivity activity = openWithBanner();
        ExpressAdView banner = banner(activity);
        Ad shown = banner.currentAd.ad;
        // an ad that draws no view of its own is the first the banner's placement hands out
        AdPlacementController controller = ExpressAdManager.getInstance().getController(activity, "Banner2");
        // Config entry for the added ad: vendor name and cpm, under the placement "Banner2".
        Map<String, Object> entry = new HashMap<>();
        entry.put("vendor", "TestVendor");
        entry.put("cpm", 9);
        // An anonymous Ad subclass with no overrides, handed to the placement as preloaded.
        controller.addPreloadedAds(Collections.<Ad>singletonList(new Ad(AdVendorConfig.create(entry, "Banner2", controller.config.vendor)) {
        }));
        // the banner prepares twice, as BannerAd's loads do
        for (int i = 0; i < 2; i++) {
            // No listener is passed; three seconds of loopers follow each prepare.
            banner.prepareAd(null);
            idleAllLoopers(3);
        }
        // The banner ends on an ad other than the first one.
        assertNotEquals(shown, banner.currentAd.ad);
    }

    /** Runs the ad placements' own loopers too, as the given time passes. */
    static void idleAllLoopers(int seconds) {
        // i runs from 0 to seconds * 2 inclusive, so 3 seconds give 7 rounds of 500 ms, 3.5 s of
        // main-looper time.
        for (int i = 0; i <= seconds * 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Each looper first runs the tasks already due; the main clock moves on only after
                // that.
                shadowOf(looper).idle();
            }
            idleFor(500);
        }
    }
}

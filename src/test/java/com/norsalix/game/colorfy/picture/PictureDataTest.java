/*
 * Robolectric tests, with native graphics, of the picture data layer: bundled content copying, the
 * repository's level groups, saved paint progress, experience and levels, the daily challenge
 * calendar, red dots and My Art marks, and localized tables. setUp clears the static singletons by
 * reflection to imitate a fresh install, runs FolderSyncUpgradeHelper to copy the bundle, then
 * reloads and waits for the repository. reload is reused after writing progress, to read it back
 * from disk. tearDown restores the default locale that the localization test changes.
 */
package com.norsalix.game.colorfy.picture;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.notification.Notifier;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeDay;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeManager;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeMonth;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.framework.upgrade.FolderSyncUpgradeHelper;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.picture.data.MyArtRedDot;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;
import com.norsalix.game.colorfy.picture.data.impl.PictureItem;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;
import com.norsalix.game.colorfy.storage.PictureDataStore;
import com.norsalix.game.colorfy.storage.PixelDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureDataTest {
    private Application app;
    /**
     * Read once per test instance, before any test changes it, and restored in tearDown.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // The data layer is made of process-wide singletons; each test starts from a fresh install.
        for (Class<?> c : new Class<?>[]{PixelDatabaseHelper.class, PictureDataStore.class, DailyChallengeManager.class, GameState.class}) {
            set(c, "instance", null);
        }
        set(GridPicture.class, "sInstance", null);
        set(MyArtRedDot.class, "lastLoadedCount", -1);
        set(MyArtRedDot.class, "redDotCount", -1);
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        // Copies the bundled content into the resource folder before the repository reads it.
        new FolderSyncUpgradeHelper().upgrade(app);
        reload();
        // Runs main-looper work that was posted while the repository initialized.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops the repository singleton and reloads it, then polls up to about 5 s until it reports
     * initialized.
     */
    private static void reload() throws Exception {
        set(PictureRepositoryImpl.class, "instance", null);
        PictureRepositoryImpl.getInstance().reload();
        for (int i = 0; i < 500 && !PictureRepositoryImpl.getInstance().isInitialized(); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void bundleLoadsOnFirstStartAndRepositoryListsPictures() {
        // Pictures keyed by level group; only groups the user has reached are included.
        Map<Integer, List<Picture>> groups = PictureRepositoryImpl.getInstance().getAllPictures();
        // A new user is at level 1, so only the level 1 group is listed.
        assertEquals(1, groups.size());
        assertEquals("[Animal_1.png, Fantasy_1.png, Flower_1.png]", ids(groups.get(1)));
        // A locked group can still be read directly with getPicturesByGroup.
        assertEquals("[Animal_2.png, Fantasy_2.png, Flower_2.png]", ids(PictureRepositoryImpl.getInstance().getPicturesByGroup(2).get(2)));
        assertEquals(8, PictureRepositoryImpl.getInstance().getAutoRefreshPictures().size());
    }

    @Test
    public void bundleIsCopiedAgainOnlyForANewBuildWithAChangedFile() throws Exception {
        File level = new File(PathUtils.getLevelCsv());
        // Overwrites the copied Level.csv so that level 1 needs 999.
        write(level, "level,exp_to_levelup,unlock_sys_content\n1,999,\n");
        // The copy step already ran in setUp, so it is skipped and the edited 999 stays.
        new FolderSyncUpgradeHelper().upgrade(app);
        assertEquals(999, PictureDataStore.getExpToLevelUp(1));

        // A new build with the same index copies nothing.
        app.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).edit().putInt("FolderSyncPre", 0).commit();
        // FolderSyncPre at 0 imitates a new build; the bundle index matches what was copied, so
        // nothing is copied again.
        new FolderSyncUpgradeHelper().upgrade(app);
        assertEquals(999, PictureDataStore.getExpToLevelUp(1));

        // A new build whose index names another version of the file copies it again.
        File index = new File(PathUtils.getResourceDir() + "index_assets.json");
        // The local index_assets.json records which bundle version was copied; a differing md5 for
        // Level.csv makes the next run copy it again.
        write(index, "{\"Config\":{\"Level.csv\":{\"md5\":\"old\"}}}");
        app.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).edit().putInt("FolderSyncPre", 0).commit();
        new FolderSyncUpgradeHelper().upgrade(app);
        // The bundled Level.csv is back, with its 200 EXP for level 1.
        assertEquals(200, PictureDataStore.getExpToLevelUp(1));
    }

    @Test
    public void paintProgressIsSavedAndReadBack() throws Exception {
        Picture picture = PictureRepositoryImpl.getInstance().getPicture("Animal_1.png");
        GridPicture grid = (GridPicture) picture.getPictureInfo();
        // The cell's own target colour, so the paint counts as correct.
        int color = grid.getCell(8, 8).getColor();
        grid.paintCell(8, 8, color);
        // After recycle the progress record is written off the test thread; the loop waits up to
        // about 5 s for its file.
        grid.recycle();
        for (int i = 0; i < 500 && !new File(picture.getRecordPath()).exists(); i++) {
            Thread.sleep(10);
        }
        // The file can exist before it is fully written, so there is a short extra wait.
        Thread.sleep(100);
        set(GridPicture.class, "sInstance", null);
        // The grid cache is cleared and the repository is rebuilt, so the check reads the record
        // from disk.
        reload();
        Picture reread = PictureRepositoryImpl.getInstance().getPicture("Animal_1.png");
        assertEquals(PictureItem.PaintStatus.PAINTING, reread.getPaintStatus());
        assertTrue(reread.hasRecordFile() && reread.isRecordValid());
        GridPicture regrid = (GridPicture) reread.getPictureInfo();
        assertEquals(color, regrid.getCellColor(8, 8));
        // The neighbouring cell was never painted and reads back as 0.
        assertEquals(0, regrid.getCellColor(7, 8));
    }

    @Test
    public void finishedPicturesAddExperienceAndLevelUp() {
        // Level 1 needs 200 exp; the first picture of the day gives 100 %, the second 110 %.
        PictureRepositoryImpl.getInstance().getPicture("Animal_1.png").setPaintStatus(PictureItem.PaintStatus.FINISHED);
        // The first picture's 100 EXP stays below level 1's 200.
        assertEquals(1, UserLevelManager.getUserLevel());
        assertEquals(100, UserLevelManager.getCurrentExp());
        assertFalse(UserLevelManager.isLevelUp());

        PictureRepositoryImpl.getInstance().getPicture("Fantasy_1.png").setPaintStatus(PictureItem.PaintStatus.FINISHED);
        assertEquals(2, UserLevelManager.getUserLevel());
        // 100 + 110 = 210, and 210 - 200 leaves 10 EXP into level 2.
        assertEquals(10, UserLevelManager.getCurrentExp());
        assertEquals(110, UserLevelManager.getExpGained());
        assertTrue(UserLevelManager.isLevelUp());
        // Reaching level 2 unlocks its group: 3 + 3 pictures are now listed.
        assertEquals(6, PictureRepositoryImpl.getInstance().getAllPictures().values().stream().mapToInt(List::size).sum());
    }

    @Test
    public void levelThresholds() {
        // Exactly the threshold levels up with nothing left; a level past the table needs 400.
        UserLevelManager.addExp(200);
        // Exactly 200 lands on level 2 with 0 left.
        assertEquals(2, UserLevelManager.getUserLevel());
        assertEquals(0, UserLevelManager.getCurrentExp());
        UserLevelManager.addExp(300 + 400 + 5);
        assertEquals(4, UserLevelManager.getUserLevel());
        // The 705 EXP covers 300 for level 2 and 400 for level 3, leaving 5 into level 4.
        assertEquals(5, UserLevelManager.getCurrentExp());
        assertEquals(400, PictureDataStore.getExpToLevelUp(99));
    }

    @Test
    public void dailyChallengeNamesTodaysPicture() {
        DailyChallengeDay today = DailyChallengeManager.getInstance().getCurrentDay();
        // Today's share is two pictures on a weekend and one otherwise, so with the 5 initial
        // pictures the last one is Daily_7 or Daily_6.
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean weekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
        // The first start unlocks the 5 initial pictures on earlier days and today's share after
        // them, so today ends with the newest one.
        List<Picture> tasks = today.tasks;
        assertEquals(weekend ? "Daily_7.png" : "Daily_6.png", tasks.get(tasks.size() - 1).getPictureId());
        // The first task is dated today, 0 days from now.
        assertEquals(0, DeviceUtils.daysBetween(tasks.get(0).getDailyTime(), System.currentTimeMillis()));
    }

    @Test
    public void dailyChallengeGivesTodayItsShareWhenTheInitialPicturesEndPartWayIntoADay() throws Exception {
        // An initial count that runs out one picture into a weekend day before today.
        Calendar day = Calendar.getInstance();
        // base counts today plus every weekday back to the nearest weekend day. If today is
        // Wednesday, Tuesday and Monday give base 3, so one picture is left for Sunday, whose
        // share is two.
        int base = 1;
        for (day.add(Calendar.DATE, -1); !isWeekend(day); day.add(Calendar.DATE, -1)) {
            base++;
        }
        PrefsUtils.putInt("first_launck_dc_base_count", base);
        // No extra daily pictures were added, so only the base count and today's share are spread
        // over the calendar.
        PrefsUtils.putInt("Add_Daily_Picture_Count_Key", 0);
        set(DailyChallengeManager.class, "instance", null);

        // The earliest day holds what is left of them, so today's share makes a day of its own.
        DailyChallengeManager manager = DailyChallengeManager.getInstance();
        // Today still begins with its own picture, even though the earliest day was only part
        // filled.
        assertEquals(0, DeviceUtils.daysBetween(manager.getCurrentDay().tasks.get(0).getDailyTime(), System.currentTimeMillis()));
        // The calendar holds the base pictures plus today's share of 1, or 2 on a weekend.
        assertEquals(base + (isWeekend(Calendar.getInstance()) ? 2 : 1), calendarPictures(manager).size());
    }

    @Test
    public void aNewSessionTheSameDayMarksTodaysUnfinishedPicturesOnceMore() {
        DailyChallengeManager manager = DailyChallengeManager.getInstance();
        // A session start marks today's unfinished pictures; touching every calendar picture then
        // clears all pending tasks.
        Notifier.post("hs.app.session.SESSION_START");
        for (Picture picture : calendarPictures(manager)) {
            picture.touch();
        }
        assertFalse(manager.hasPendingTasks());

        Notifier.post("hs.app.session.SESSION_START");
        // A second session on the same day marks today's first picture again because it is still
        // unfinished.
        Picture daily = manager.getCurrentDay().tasks.get(0);
        assertTrue(daily.isRedDotShown());
    }

    /**
     * Flattens every month's days into one list of their tasks, in calendar order.
     */
    private static List<Picture> calendarPictures(DailyChallengeManager manager) {
        List<Picture> pictures = new ArrayList<>();
        for (DailyChallengeMonth month : manager.months) {
            for (DailyChallengeDay day : month.days) {
                pictures.addAll(day.tasks);
            }
        }
        return pictures;
    }

    private static boolean isWeekend(Calendar day) {
        int dow = day.get(Calendar.DAY_OF_WEEK);
        return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    }

    @Test
    public void redDotMarks() {
        Picture daily = DailyChallengeManager.getInstance().getCurrentDay().tasks.get(0);
        // A new daily picture starts with a red dot, and touch clears it.
        assertTrue(daily.isRedDotShown());
        daily.touch();
        assertFalse(daily.isRedDotShown());

        // Opening a daily picture takes its red dot; it enters My Art there, marked new.
        assertTrue(daily.isMyArt());
        assertTrue(MyArtRedDot.hasRedDots());
        // Clearing the marks removes the picture from My Art's new marks and leaves no red dot.
        MyArtRedDot.clearMyArtMarks();
        assertFalse(daily.isMyArt());
        assertFalse(MyArtRedDot.hasRedDots());
    }

    @Test
    public void localizedTextComesInTheTablesLanguage() {
        Locale.setDefault(new Locale("ru"));
        // LoadTask is run directly on the test thread, so the table is loaded before the next line
        // reads it.
        new LocalizedContent.LoadTask(LocalizedContent.getInstance()).run();
        // HOME is only the fallback for a missing key; the Russian table supplies its own text.
        assertEquals("ГЛАВНАЯ", LocalizedContent.getInstance().getString("200001", "HOME"));
        // A '|' in the table stands for a comma.
        assertEquals("Реклама недоступна,попробуйте позже", LocalizedContent.getInstance().getString("500040", ""));
        Locale.setDefault(Locale.CHINESE);
        new LocalizedContent.LoadTask(LocalizedContent.getInstance()).run();
        assertEquals("首页", LocalizedContent.getInstance().getString("200001", "HOME"));
    }

    /**
     * Picture ids in list order, formatted as the List's toString for comparison.
     */
    private static String ids(List<Picture> pictures) {
        List<String> ids = new ArrayList<>();
        for (Picture picture : pictures) {
            ids.add(picture.getPictureId());
        }
        return ids.toString();
    }

    private static void write(File file, String text) throws Exception {
        // FileWriter replaces the file's content using the default charset.
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    /**
     * Sets a static field, private ones included, by reflection; the null receiver works only for
     * static fields.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

/*
 * Tests the steps that run when a newer build starts over older data. OverBuild30 plants files and
 * preferences in an old layout before the game's startup, so startup must migrate them into the
 * picture repository. start fakes an install whose first launch was a given build and whose
 * installed versionCode is 2, then reinitializes the context holder. The other tests check that
 * AppUpgradeMonitor resets its dismissed count only on a new build, and that NewTagUpgradeHelper
 * records its finished steps under UpgradeVersion and runs only the ones still missing.
 */
package com.norsalix.game.colorfy.framework.upgrade;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.activities.MainActivityTest;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;
import com.norsalix.game.colorfy.picture.data.impl.PictureItem;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeHelperTest {
    /**
     * The test application; start writes its preferences and package info.
     */
    private Application app;

    /** The game's Application started as build 35 over the data build 30 left. */
    public static class OverBuild30 extends MainActivityTest.FreshStart {
        @Override
        public void onCreate() {
            // Old data lives in a per-category folder under filesDir, with the picture and its
            // sequence file side by side.
            File oldDir = new File(getFilesDir(), "animal");
            oldDir.mkdirs();
            try {
                Files.write(new File(oldDir, "Animal_1.png").toPath(), new byte[]{1});
                Files.write(new File(oldDir, "Animal_1_Sequence.txt").toPath(), new byte[]{2});
            } catch (IOException e) {
                // onCreate cannot throw a checked IOException, so a failed write stops the start
                // as an unchecked exception.
                throw new IllegalStateException(e);
            }
            // The picture's finished flag, the My Art entry and a new-picture count of 5 are
            // stored the way the old build kept them.
            getSharedPreferences("mysp", Context.MODE_PRIVATE).edit()
                    .putString("Picture_Meta_Animal_1.png", "{\"is_finished\":true}")
                    .putString("MY_ARTS_KEY", "Animal_1.png")
                    .putInt("Add_New_Picture_Count_New_Key", 5).commit();
            // Everything is written before super.onCreate, so the game's startup sees first
            // version 30 together with the old data.
            getSharedPreferences("framework_launch_info", Context.MODE_PRIVATE).edit().putInt("first_version_code", 30).commit();
            super.onCreate();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts build 2 over an install whose first launch was the given build. */
    private void start(int firstVersionCode) {
        // The first launch version is written before AppContextHolder.init, so init reads it
        // together with the versionCode set next.
        app.getSharedPreferences("framework_launch_info", Context.MODE_PRIVATE).edit().putInt("first_version_code", firstVersionCode).commit();
        // Robolectric's package info is changed in place, so the app reports versionCode 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        AppContextHolder.init(app);
    }

    @Test
    @Config(application = OverBuild30.class)
    public void startAfterAnUpgradeMovesTheOldUsersPicturesIntoTheRepository() throws Exception {
        // Polls up to about 5 s for the repository, then runs main-looper tasks posted during
        // startup before checking.
        for (int i = 0; i < 500 && !PictureRepositoryImpl.getInstance().isInitialized(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Picture old = PictureRepositoryImpl.getInstance().getPicture("Animal_1.png");
        // The old is_finished meta becomes FINISHED in the repository.
        assertEquals(PictureItem.PaintStatus.FINISHED, old.getPaintStatus());
        assertEquals("Animal_1.png", PictureRepositoryImpl.getInstance().getMyArtPictures().get(0).getPictureId());
        // The picture data and its sequence file now sit in the new picture folders, and the old
        // copy under animal is gone.
        assertTrue(new File(PathUtils.getPictureDataPath(old)).exists());
        assertTrue(new File(PathUtils.getPicturesRootFile("Animal_1.png"), "Animal_1_Sequence.txt").exists());
        assertFalse(new File(app.getFilesDir(), "animal/Animal_1.png").exists());
        // The old new-picture count of 5 is reset to 0 by the migration.
        assertEquals(0, PrefsUtils.getInt("Add_New_Picture_Count_New_Key", -1));
    }

    @Test
    public void theUpgradeAlertsCountsStartAgainWithEachNewBuildOnly() throws Exception {
        // The singleton field is cleared by reflection, so each getInstance builds a new monitor
        // as a new start would.
        Field instance = AppUpgradeMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Build 1 was installed fresh and dismissed the alert 3 times; now build 2 starts.
        start(1);
        // A dismissed count of 3 is stored in the appUpgrade preferences before the monitor is
        // rebuilt.
        PrefsUtils.putIntIn("appUpgrade", "user_dismissed_count", 3);
        instance.set(null, null);
        AppUpgradeMonitor.getInstance();
        // The first monitor under build 2 starts the count again from 0.
        assertEquals(0, AppUpgradeMonitor.getDismissedCount());

        // Build 2 starts again.
        PrefsUtils.putIntIn("appUpgrade", "user_dismissed_count", 3);
        instance.set(null, null);
        AppUpgradeMonitor.getInstance();
        // A second monitor under the same build keeps the stored 3.
        assertEquals(3, AppUpgradeMonitor.getDismissedCount());
    }

    @Test
    public void stepsRunOnlyAfterAnUpgradeAndOnlyThoseNotYetDone() {
        // Holds, per helper, how many of its steps are done.
        SharedPreferences done = app.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE);
        // A fresh install records every step as done without running one.
        start(2);
        PrefsUtils.putInt("Add_New_Picture_Count_New_Key", 5);
        new NewTagUpgradeHelper().upgrade(app);
        assertEquals(5, PrefsUtils.getInt("Add_New_Picture_Count_New_Key", -1));
        // The fresh install leaves the count at 5 and stores 2, so both steps are recorded without
        // either running.
        assertEquals(2, done.getInt("NewTagUpgradeHelper", 0));

        // After an upgrade, the steps from the stored count on run: here the second only.
        start(1);
        // With 1 stored after an upgrade from build 1, only the second step runs: it resets the
        // count from 5 to 0 and then stores 2.
        done.edit().putInt("NewTagUpgradeHelper", 1).commit();
        new NewTagUpgradeHelper().upgrade(app);
        assertEquals(0, PrefsUtils.getInt("Add_New_Picture_Count_New_Key", -1));
        assertEquals(2, done.getInt("NewTagUpgradeHelper", 0));
    }
}

/*
 * Robolectric tests for the screen shown after a picture is finished, the level-up dialog, and the
 * animated image loader. Before each test, setUp waits for the picture repository, then credits
 * two level-1 pictures through UserLevelManager, so the notice for the second one starts below
 * level 2 and ends above it. Each test builds a host activity or dialog and moves the paused main
 * looper's clock with wait, so delayed posts and animations run. It then checks the text found in
 * the resulting view tree.
 */
package com.norsalix.game.colorfy.activities.level;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.MainActivityTest;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.dailychallenge.DailyChallengeManager;
import com.norsalix.game.colorfy.dialogs.LevelUpDialog;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.utils.ImageLoader;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finishing the second level-1 picture (2 x 100 EXP of the 200 that level 1 needs) reaches level 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainActivityTest.FreshStart.class)
public class LevelNoticeActivityTest {
    /**
     * The second picture credited; the notice is opened for its id, so it shows the step that
     * crosses into level 2.
     */
    private Picture finished;

    @Before
    public void setUp() throws Exception {
        // The repository initializes off the test thread, so this polls up to 500 times at 10 ms
        // (about 5 s); if it is still not ready, the loop simply ends and setUp goes on.
        for (int i = 0; i < 500 && !PictureRepositoryImpl.getInstance().isInitialized(); i++) {
            Thread.sleep(10);
        }
        // Credit order matters: the first picture only brings the user part way, and the one kept
        // in finished is the picture whose EXP completes the level.
        UserLevelManager.addPictureExp(PictureRepositoryImpl.getInstance().getPicture("Animal_1.png"));
        finished = PictureRepositoryImpl.getInstance().getPicture("Fantasy_1.png");
        UserLevelManager.addPictureExp(finished);
    }

    /**
     * idleFor advances the main looper's clock by millis and runs every task due by then, without
     * sleeping in real time.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theNoticeRunsTheExpBarFromHalfwayIntoTheNextLevel() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LevelNoticeActivity.class)
                .putExtra("PICTURE_ID", finished.getPictureId());
        // setup() takes the activity through create, start and resume, so views are inflated and
        // the bar's first state is set before the checks.
        LevelNoticeActivity notice = Robolectric.buildActivity(LevelNoticeActivity.class, intent).setup().get();
        TextView level = notice.findViewById(R.id.level_num_text);
        assertEquals("Lv. 1", level.getText().toString());
        // The bar starts with some progress already shown rather than empty, while the label still
        // reads the old level.
        assertTrue(notice.expProgressBar.getProgress() > 0);

        // 40 steps of 100 ms give 4 s of looper time for the bar animation to run out and the
        // label to switch to the new level.
        for (int i = 0; i < 40; i++) {
            wait(100);
        }
        List<String> texts = MainActivityTest.texts(notice.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Picture Completed") && texts.contains("BACK"));
        assertEquals("Lv. 2", level.getText().toString());
        // The back button finishes the activity rather than leaving it on screen.
        notice.findViewById(R.id.level_button_back).performClick();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void aDailyChallengePictureIsTitledDailyChallenge() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LevelNoticeActivity.class)
                .putExtra("PICTURE_ID", DailyChallengeManager.getInstance().getCurrentDay().tasks.get(0).getPictureId());
        LevelNoticeActivity notice = Robolectric.buildActivity(LevelNoticeActivity.class, intent).setup().get();
        assertEquals("Daily Challenge", ((TextView) notice.findViewById(R.id.level_complete_text)).getText().toString());
    }

    @Test
    public void theLevelUpDialogNamesTheNewLevelAndItsUnlockedPictures() {
        // A plain AppCompatActivity is enough as host, since the dialog fragment only needs its
        // support FragmentManager.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LevelUpDialog dialog = new LevelUpDialog();
        dialog.show(host.getSupportFragmentManager(), "");
        // 600 ms lets the fragment transaction commit and any entrance delay elapse before getView
        // is read.
        wait(600);

        List<String> texts = MainActivityTest.texts(dialog.getView());
        assertTrue(texts.toString(), texts.contains("LEVEL UP") && texts.contains("Level.2")
                && texts.contains("You have unlocked 3 new pictures!"));
        dialog.getView().findViewById(R.id.btn).performClick();
        // 1500 ms covers the dialog's exit before isAdded is checked.
        wait(1500);
        assertTrue(!dialog.isAdded());
    }

    @Test
    public void theAnimatedImageLoaderShowsAStaticImageToo() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ScaledImageView view = new ScaledImageView(host);
        ImageLoader.loadAnimatedImage(host, view, PathUtils.getPicturesDir() + "Animal_1.png", false);
        // Each round advances the main looper 10 ms and also sleeps 10 ms of real time, so image
        // work on other threads can finish and post back; up to 300 rounds.
        for (int i = 0; i < 300 && view.getDrawable() == null; i++) {
            wait(10);
            Thread.sleep(10);
        }
        assertNotNull(view.getDrawable());
    }
}

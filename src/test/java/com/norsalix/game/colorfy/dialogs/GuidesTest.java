/*
 * Robolectric tests of the two guide dialogs on the painting screen, each shown from a plain
 * AppCompatActivity. wait moves the paused main looper's clock, so delayed reveals and page
 * changes run without real sleeping. The tests check visible texts, the video resource, button
 * visibility over time, and that a final click removes the dialog.
 */
package com.norsalix.game.colorfy.dialogs;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.art.coloring.color.by.number.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The painting screen's two guides: the hold-to-swipe tip and the three-page tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuidesTest {
    /**
     * Rebuilt for every test; its support FragmentManager shows the dialogs.
     */
    private AppCompatActivity host;

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // Resets the framework's context holder to this test's application before any dialog reads
        // it.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * idleFor runs every main-looper task due within millis of looper time.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void thePressGuidePlaysTheHoldVideoAndOffersItsButtonAfterADelay() {
        PressGuideDialog guide = new PressGuideDialog();
        guide.show(host.getSupportFragmentManager(), "");
        // 10 ms lets the show transaction commit, so getView is non-null.
        wait(10);
        View view = guide.getView();
        TextView button = view.findViewById(R.id.text_continue);

        assertEquals("HELPFUL TIP", ((TextView) view.findViewById(R.id.tips_dialog_title_text)).getText().toString());
        // The video view's URI is reduced to its raw resource name by videoName.
        assertEquals("guide_hold", videoName(shadowOf(guide.videoView).getVideoURIString()));
        // The continue button starts hidden and is revealed by a delayed task, which the 1000 ms
        // wait below lets run.
        assertEquals(View.INVISIBLE, button.getVisibility());
        wait(1000);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        wait(10);
        assertFalse(guide.isAdded());
    }

    @Test
    public void theTutorialStepsThroughItsThreePagesAndFinishes() {
        TutorialDialog tutorial = new TutorialDialog();
        // A one-element array lets the lambda set a flag the test can read afterwards.
        final boolean[] finished = {false};
        tutorial.finishListener = () -> finished[0] = true;
        tutorial.show(host.getSupportFragmentManager(), "");
        // 1000 ms lets the first page appear before its text is read.
        wait(1000);
        View view = tutorial.getView();
        TextView text = view.findViewById(R.id.textview_description);
        TextView button = view.findViewById(R.id.text_continue);

        assertEquals("Pinch for zoom", text.getText().toString());
        button.performClick();
        wait(1000);
        assertEquals("Tap cell to color", text.getText().toString());
        button.performClick();
        wait(1000);
        // On the third page the button text changes to START, and the next click finishes the
        // tutorial.
        assertEquals("START", button.getText().toString());
        button.performClick();
        wait(10);
        // The finish listener fires on the last click, and the dialog is removed as well.
        assertTrue(finished[0]);
        assertFalse(tutorial.isAdded());
    }

    /** The raw resource an android.resource URI of the app names. */
    private String videoName(String uri) {
        // An app's resource URI names the package as authority and the numeric resource id as its
        // last segment.
        Uri parsed = Uri.parse(uri);
        assertEquals(host.getPackageName(), parsed.getAuthority());
        // A last segment that is not a number makes parseInt throw, which fails the test.
        return host.getResources().getResourceEntryName(Integer.parseInt(parsed.getLastPathSegment()));
    }
}

/*
 * Robolectric tests of the finished-picture screen: replay, image and video export, and sharing.
 * Setup reuses DrawingActivityTest to prepare its picture, paints every cell with its own group
 * id, waits for the save and opens PictureActivity with the intent DrawLauncher produces. Export
 * tests press a button and poll for the "Saved" toast that the export thread raises, then read the
 * file back from ExportHelper's paths.
 */
package com.norsalix.game.colorfy.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.export.ExportHelper;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.painting.view.RecordView;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;

import org.jcodec.api.FrameGrab;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The finished-picture screen, on the picture of DrawingActivityTest painted to the end and saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureActivityTest {
    /**
     * Built fresh in setUp for each test from the captured launch intent.
     */
    private PictureActivity activity;
    private Picture picture;
    /**
     * Set by the replay's completion listener; it starts as false on each new test instance.
     */
    private boolean replayed;

    @Before
    public void setUp() throws Exception {
        // the export folder is fixed once per process, Robolectric's storage changes per test
        ShadowEnvironment.setExternalStorageDirectory(new File(ExportHelper.rootDir).getParentFile().toPath());
        // Runs DrawingActivityTest's own setup so that DrawingActivityTest.picture() and its grid
        // exist here.
        new DrawingActivityTest().setUp();
        picture = DrawingActivityTest.picture();
        GridPicture grid = (GridPicture) picture.getPictureInfo();
        for (int x = 0; x < DrawingActivityTest.SIZE; x++) {
            for (int y = 0; y < DrawingActivityTest.SIZE; y++) {
                // Painting each cell with the group it belongs to completes the picture.
                grid.paintCell(x, y, grid.getCellGroupId(x, y));
            }
        }
        grid.recycle();
        DrawingActivityTest.waitForSave(picture);
        DrawingActivityTest.idle();
        // A plain activity acts as the caller, so DrawLauncher's intent can be captured and
        // PictureActivity receives the same extras as in a real launch.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DrawLauncher.startPictureActivity(home, picture.getPictureId(), new DrawLauncher.DrawSource(DrawLauncher.DrawSource.DrawSourceType.MY_ART_SOURCE));
        activity = Robolectric.buildActivity(PictureActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Waits for the export thread, whose result shows as a toast. */
    private static void waitForExport() throws InterruptedException {
        // Polls for up to 600 × 50 ms = 30 s, idling the looper each round so that the toast
        // posted by the thread is shown.
        for (int i = 0; i < 600 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            DrawingActivityTest.idle();
        }
        // Any other toast text, or none at all, fails here.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replayPaintsEveryCellAndEnds() {
        RecordView recordView = (RecordView) activity.findViewById(R.id.record_view);
        recordView.setRecordCompleteListener(new RecordView.RecordCompleteListener() {
            @Override
            public void onComplete() {
                replayed = true;
            }
        });
        activity.findViewById(R.id.btn_replay).performClick();
        // 5000 ms of looper time must cover the whole replay, up to its completion callback.
        DrawingActivityTest.idleFor(5000);
        assertTrue(replayed);
        // the replay is on screen: its top-left cell is red
        View root = activity.getWindow().getDecorView();
        // The decor view is drawn into a bitmap so the test checks what is actually on screen
        // rather than the model.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        recordView.getLocationInWindow(at);
        // getLocationInWindow gives the view's top-left corner in window pixels; the 5-pixel
        // offset lands inside the first cell.
        assertEquals(DrawingActivityTest.RED, screen.getPixel(at[0] + 5, at[1] + 5));
    }

    @Test
    public void exportsTheImage() throws Exception {
        activity.findViewById(R.id.btn_export_image).performClick();
        waitForExport();
        Bitmap bitmap = BitmapFactory.decodeFile(ExportHelper.toImagePath(picture.getPictureId()));
        // The exported image must be a square whose sides equal the screen width.
        assertEquals(DeviceUtils.getScreenWidth(), bitmap.getWidth());
        assertEquals(DeviceUtils.getScreenWidth(), bitmap.getHeight());
    }

    @Test
    public void exportsAPlayableVideoOfTheReplay() throws Exception {
        activity.findViewById(R.id.btn_export_video).performClick();
        waitForExport();
        // jcodec decodes frame 0 of the exported file, which shows that the video can be played
        // back.
        org.jcodec.common.model.Picture frame = FrameGrab.getFrameFromFile(new File(ExportHelper.toVideoPath(picture.getPictureId())), 0);
        assertNotNull(frame);
        assertEquals(480, frame.getWidth());
    }

    @Test
    public void sharesTheImageThroughTheFileProvider() throws Exception {
        activity.findViewById(R.id.btn_share).performClick();
        // peekNextStartedActivity leaves the intent in place, so the loop can wait for up to 200 ×
        // 50 ms = 10 s before getNextStartedActivity takes it.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            DrawingActivityTest.idle();
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The image is shared as a content URI whose authority is the package name followed by
        // ".FileProvider".
        assertEquals(activity.getPackageName() + ".FileProvider", uri.getAuthority());
    }
}

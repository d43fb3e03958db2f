package com.norsalix.game.colorfy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game in Robolectric the way Android does: Robolectric creates the manifest's
 * Application, then the launcher activity is started from the package's launch intent. The main
 * looper is kept running for run.seconds (5 by default); then the texts shown in each window are
 * printed and the screen is written to screen.png in the build directory.
 * <p>
 * mvn -B test -Dtest=Run -Dsurefire.failIfNoSpecifiedTests=false [-Drun.seconds=10]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Run {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Null when the package has no launcher activity, and then the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the activity visible, so its decor view is
        // laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Wall-clock limit. Each round advances the looper clock 50 ms and also sleeps 50 ms so
        // background threads can post their results. run.seconds=10 allows at most about 100
        // rounds.
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Black shows wherever no window draws.
        canvas.drawColor(Color.BLACK);
        // The activity's window lies under the dialogs' windows, which are drawn in the order they opened.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : windows.getViewRootNames()) {
            // Inserting at index 0 puts the activity's window first even if it was not registered
            // first.
            roots.add(windows.getRootView(name) == screen ? 0 : roots.size(), windows.getRootView(name));
        }
        for (View root : roots) {
            if (root.getVisibility() != View.VISIBLE) {
                continue;
            }
            System.out.println("== " + ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
            printTexts(root);
            // Windows narrower than the screen (dialogs) sit in its middle.
            int left = (screen.getWidth() - root.getWidth()) / 2;
            // For example, a 600x400 dialog on the 720x1280 screen (360x640 dp at xhdpi) is drawn
            // at (60, 440).
            int top = (screen.getHeight() - root.getHeight()) / 2;
            // Full-width windows start at the top-left corner instead.
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).width == ViewGroup.LayoutParams.MATCH_PARENT) {
                left = 0;
                top = 0;
            }
            // save and restore keep one window's translation from adding to the next.
            canvas.save();
            canvas.translate(left, top);
            root.draw(canvas);
            canvas.restore();
        }
        // The buildDir property if it is set, otherwise "target" relative to the working
        // directory.
        File png = new File(System.getProperty("buildDir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * isShown also needs every ancestor to be visible, so texts in hidden subtrees are skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped. The rest print depth-first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

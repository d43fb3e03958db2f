/*
 * Shows a full-screen, three-page tutorial in which each page plays a video under a description
 * line, three page dots and a continue button that only appears after a configured delay.
 * onCreateView sets up the window and views and shows step 0, then setupPages builds one video
 * view and media controller per URI and hands the page views to the inner pager adapter. Every
 * page change goes through onPageSelected, which saves the outgoing page's position and play state
 * in savedPositions and wasPlaying, restores the incoming page from those maps, and refreshes the
 * text and dots. Tapping the button on the last page dismisses the dialog, calls the finish
 * listener and logs how long the tutorial was open. onDestroy stops the current page's player and
 * clears the shared collections.
 */
package com.norsalix.game.colorfy.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.config.ConfigReader;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.Layout.TextureVideoView;
import com.norsalix.game.colorfy.Layout.UnScrollingViewPage;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import net.vallara.common.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class TutorialDialog extends DialogFragment implements ViewPager.OnPageChangeListener {
    /**
     * Built once when the class loads, so AppContextHolder must already hold a context by then.
     * The three video URIs below append a numeric suffix to it.
     */
    private static String resourcePrefix = "android.resource://" + AppContextHolder.getContext().getPackageName() + "/";
    /**
     * Milliseconds before the continue button appears, because it is passed to postDelayed. Read
     * from config with a default of 1000.
     */
    private final int tipDelay = ConfigReader.getInt(1000,
            new String[]{"Application", "NewbieGuide", "Window_NewbieGuide_Button_show"});
    /**
     * Index of the selected page, from 0 to 2. The click handler, onPageSelected, onResume and
     * onDestroy all index videoViews with it.
     */
    int currentPage = 0;
    int previousPage = 0;
    /**
     * Set when the fragment object is constructed, not when it is shown. It is the start point for
     * the show-time bucket logged on finish.
     */
    Date openTime = new Date();
    /**
     * Optional. It is called only when the button is tapped on the last page.
     */
    public OnFinishListener finishListener = null;
    UnScrollingViewPage viewPager;
    private TextView continueText;
    private Context context;
    private TextView descriptionText;
    private ImageView firstDot, secondDot, thirdDot;
    private GuidePagerAdapter pagerAdapter;
    private List<View> pageViews;
    private List<ViewGroup> pageViewGroups;
    private List<MediaController> mediaControllers;
    private String videoUri1 = resourcePrefix + "2131689478";
    private String videoUri2 = resourcePrefix + "2131689476";
    private String videoUri3 = resourcePrefix + "2131689477";
    /**
     * Its length decides how many pages setupPages builds. The click switch and the dot switch
     * handle only indices 0 to 2.
     */
    private String[] videoUris = {videoUri1, videoUri2, videoUri3};
    /**
     * Holds the playback position in milliseconds for each page index. It is seeded with 0 and
     * updated only when a page is left.
     */
    private Map<Integer, Integer> savedPositions;
    /**
     * Seeded with true for every page, so each page starts playing the first time it is selected.
     */
    private Map<Integer, Boolean> wasPlaying;
    /**
     * Parallel to pageViewGroups and mediaControllers: the same index refers to the same page.
     */
    private List<TextureVideoView> videoViews = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Reveals the continue button. It is posted by showContinueDelayed and removed in onDestroy
     * before the handler is dropped.
     */
    private Runnable showContinueTask = new Runnable() {
        @Override
        public final void run() {
            continueText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reads the description and button label for the step from config, falling back to the literal
     * defaults. For a step outside 0 to 2 the description stays empty and the label stays "START".
     * It hides the button and reposts the reveal, so each page change restarts the tipDelay wait.
     */
    private void showStep(int step) {
        String description = "";
        String buttonText = "START";

        switch (step) {
            case 0:
                description = ConfigReader.getString("Pinch for zoom",
                        new String[]{"Application", "Description", "Draw_Window_NewbieGuide_First_Text"});
                buttonText = ConfigReader.getString("CONTINUE",
                        new String[]{"Application", "Description", "Draw_Window_NewbieGuide_First_Button"});
                break;
            case 1:
                description = ConfigReader.getString("Tap cell to color",
                        new String[]{"Application", "Description", "Draw_Window_NewbieGuide_Second_Text"});
                buttonText = ConfigReader.getString("CONTINUE",
                        new String[]{"Application", "Description", "Draw_Window_NewbieGuide_Second_Button"});
                break;
            case 2:
                description = ConfigReader.getString("Hold and swipe to color faster",
                        new String[]{"Application", "Description", "Draw_Window_NewbieGuide_Third_Text"});
                buttonText = ConfigReader.getString("START",
                        new String[]{"Application", "Description", "Draw_Window_NewbieGuide_Third_Button"});
                break;
        }
        continueText.setVisibility(View.INVISIBLE);
        descriptionText.setText(description);
        continueText.setText(buttonText);
        showContinueDelayed();
    }

    /**
     * Needs context from onAttach and viewPager from onCreateView. It inflates one page layout per
     * URI and gives each page its own MediaController.
     */
    private void setupPages() {
        this.pageViewGroups = new ArrayList<>();
        this.mediaControllers = new ArrayList<>();
        this.pageViews = new ArrayList<>();
        this.savedPositions = new HashMap<>();
        this.wasPlaying = new HashMap<>();
        // Called before the adapter and listener are attached, so no page-change callback fires
        // for the first page.
        this.viewPager.setCurrentItem(0);

        for (int i = 0; i < videoUris.length; i++) {
            ViewGroup pageViewGroup = (ViewGroup) View.inflate(context, R.layout.video_view_layout, null);
            TextureVideoView videoView = pageViewGroup.findViewById(R.id.videoview);
            MediaController mediaController = new MediaController(context);
            videoView.setVideoURI(Uri.parse(videoUris[i]));
            videoView.setMediaController(mediaController);
            this.pageViewGroups.add(pageViewGroup);
            this.videoViews.add(videoView);
            this.mediaControllers.add(mediaController);
            this.savedPositions.put(i, 0);
            this.wasPlaying.put(i, true);
        }

        this.pagerAdapter = new GuidePagerAdapter(context, pageViewGroups);
        this.viewPager.setAdapter(pagerAdapter);
        // onPageSelected is registered only after the adapter exists.
        this.viewPager.addOnPageChangeListener(this);

        // Page 0 is never reached through onPageSelected, because currentPage is already 0. Its
        // playback therefore has to be started here.
        if (this.videoViews.get(0) != null) {
            this.videoViews.get(0).start();
            this.wasPlaying.put(0, true);
        }
    }

    private void showContinueDelayed() {
        handler.postDelayed(showContinueTask, tipDelay);
    }

    @Override
    public final void onAttach(Activity paramActivity) {
        // Stored before super runs. It is used by setupPages and by the preferences write in
        // onCreateView.
        context = paramActivity;
        super.onAttach(paramActivity);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // No title and fullscreen; with a
        // transparent decor and MATCH_PARENT layout the dialog covers the whole screen. The
        // feature request must come before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        DeviceUtils.hideDialogDivider(getDialog());
        View contentView = inflater.inflate(R.layout.dialog_tutorial, paramViewGroup);
        viewPager = contentView.findViewById(R.id.viewPager);
        descriptionText = contentView.findViewById(R.id.textview_description);
        firstDot = contentView.findViewById(R.id.dot_1);
        secondDot = contentView.findViewById(R.id.dot_2);
        thirdDot = contentView.findViewById(R.id.dot_3);
        continueText = contentView.findViewById(R.id.text_continue);
        // A temporary label. showStep(0) further down replaces it with the configured first-step
        // label.
        continueText.setText(LocalizedContent.getInstance().getString("300003", "I GOT IT"));

        // Pages 0 and 1 advance through setCurrentItem, which triggers onPageSelected to update
        // currentPage, the text, the dots and the videos.
        continueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Map<String, String> clickParams = new HashMap<>();
                clickParams.put("Draw_NewbieGuide", "Got_it");
                AnalyticsTracker.logEvent("NewbieGuide_button_click", clickParams);

                switch (currentPage) {
                    case 0:
                        viewPager.setCurrentItem(1);
                        break;
                    case 1:
                        viewPager.setCurrentItem(2);
                        break;
                    case 2:
                        dismiss();
                        if (finishListener != null) {
                            finishListener.onFinished();
                        }

                        Map<String, String> showTimeParams = new HashMap<>();
                        // The int cast applies to the millisecond difference before the division.
                        // For example, 12,400 ms becomes 12 seconds, which is then labelled by
                        // formatRangeLabel against the bounds 0, 5, 10 and 20.
                        showTimeParams.put("Draw_NewbieGuide", DeviceUtils.formatRangeLabel((int) (new Date().getTime() - openTime.getTime()) / 1000, new int[]{0, 5, 10, 20}));
                        AnalyticsTracker.logEvent("NewbieGuide_show_time", showTimeParams);
                        break;
                }
            }
        });

        // The first page's text and page-show event are produced here, because onPageSelected
        // never runs for page 0 at startup.
        showStep(0);
        Map<String, String> pageParams = new HashMap<>();
        pageParams.put("Draw_window", "first");
        AnalyticsTracker.logEvent("NewbieGuide_page_show", pageParams);
        setupPages();
        // Together with the key listener below, this leaves the last-page button as the only way
        // out for the user. Back is consumed for both key down and key up, and other keys pass
        // through.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // Sets a boolean in a private preferences file each time the view is created.
        context.getSharedPreferences("ACCURED_FLAG", Context.MODE_PRIVATE).edit().putBoolean("ACCURED_FLAG", true).apply();
        return contentView;
    }

    /**
     * Releases only the video on currentPage: it stops and releases the player, resets the view's
     * state fields, and returns audio focus if the view held it. It then paints the surface black.
     * Finally it clears every collection and cancels the pending button reveal.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Guards against a destroy before setupPages filled the list.
        if ((this.videoViews != null) && (this.videoViews.size() > 0) && (this.videoViews.get(this.currentPage) != null)) {
            TextureVideoView videoView = this.videoViews.get(this.currentPage);
            if (videoView.mediaPlayer != null) {
                videoView.mediaPlayer.stop();
                videoView.mediaPlayer.release();
                videoView.mediaPlayer = null;
                videoView.currentState = 0;
                videoView.targetState = 0;
                // Passes a null listener.
                if (videoView.hasAudioFocus) {
                    ((AudioManager) videoView.getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE))
                            .abandonAudioFocus(null);
                }
            }
            // paint the video surface black so the last frame does not stay visible
            if (videoView.surfaceTexture != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Builds a temporary EGL ES2 context, binds it to the video's SurfaceTexture,
                // clears to opaque black, and swaps so that frame reaches the surface. It then
                // unbinds and destroys the surface and context and terminates the display, so
                // nothing stays attached to the texture.
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl.eglInitialize(display, null);
                // The attributes are key/value pairs ending in EGL_NONE, requesting 8 bits per
                // RGBA channel and OpenGL ES 2 rendering.
                int[] configAttributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE, 0, EGL10.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                egl.eglChooseConfig(display, configAttributes, configs, 1, new int[1]);
                EGLConfig config = configs[0];
                EGLContext eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
                EGLSurface surface = egl.eglCreateWindowSurface(display, config, videoView.surfaceTexture, new int[]{EGL10.EGL_NONE});
                egl.eglMakeCurrent(display, surface, surface, eglContext);
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                egl.eglSwapBuffers(display, surface);
                egl.eglDestroySurface(display, surface);
                EGLSurface noSurface = EGL10.EGL_NO_SURFACE;
                egl.eglMakeCurrent(display, noSurface, noSurface, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroyContext(display, eglContext);
                egl.eglTerminate(display);
            }
            this.videoViews.get(this.currentPage).release(false);
        }
        if (this.videoViews != null) {
            this.videoViews.clear();
        }
        if (this.mediaControllers != null) {
            this.mediaControllers.clear();
        }
        if (this.savedPositions != null) {
            this.savedPositions.clear();
        }
        if (this.wasPlaying != null) {
            this.wasPlaying.clear();
        }

        // This must happen before the handler reference is nulled, otherwise a pending reveal
        // could still run after destroy.
        handler.removeCallbacks(this.showContinueTask);
        handler = null;
        showContinueTask = null;
    }

    @Override
    public final void onPageScrollStateChanged(int paramInt) {

    }

    @Override
    public final void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {

    }

    /**
     * Reselecting the same page does nothing. Example: page 0 is playing at 3,200 ms and page 1 is
     * selected. Page 0 is paused, and the maps record {0: 3200} and {0: true}. Page 1 seeks to its
     * seeded 0 and starts, because its wasPlaying entry is true.
     */
    @Override
    public final void onPageSelected(int position) {
        if (position == this.currentPage) {
            return;
        }
        this.previousPage = this.currentPage;
        this.currentPage = position;

        if (this.videoViews.get(this.previousPage) != null) {
            // Pause is called only if the video is actually playing, and wasPlaying records which
            // case applied.
            if (this.videoViews.get(this.previousPage).isPlaying()) {
                this.wasPlaying.put(this.previousPage, true);
                this.videoViews.get(this.previousPage).pause();
            } else {
                this.wasPlaying.put(this.previousPage, false);
            }
            this.savedPositions.put(this.previousPage, this.videoViews.get(this.previousPage).getCurrentPosition());
        }

        if (this.videoViews.get(this.currentPage) != null) {
            this.videoViews.get(this.currentPage).seekTo(this.savedPositions.get(this.currentPage));
            // Unboxing is safe because setupPages seeds every index.
            if (this.wasPlaying.get(this.currentPage)) {
                this.videoViews.get(this.currentPage).start();
            }
            // The timeout is in milliseconds.
            this.mediaControllers.get(this.currentPage).show(1000);
        }

        switch (currentPage) {
            case 0:
                showStep(0);
                // The page2 drawable marks the active dot and page1 marks the inactive ones.
                this.firstDot.setBackground(getResources().getDrawable(R.drawable.page2));
                this.secondDot.setBackground(getResources().getDrawable(R.drawable.page1));
                this.thirdDot.setBackground(getResources().getDrawable(R.drawable.page1));
                break;

            case 1:
                showStep(1);
                this.secondDot.setBackground(getResources().getDrawable(R.drawable.page2));
                this.firstDot.setBackground(getResources().getDrawable(R.drawable.page1));
                this.thirdDot.setBackground(getResources().getDrawable(R.drawable.page1));
                // Pages 1 and 2 log their show event here. Returning to page 0 logs nothing,
                // because its event was logged once in onCreateView.
                Map<String, String> secondPageParams = new HashMap<>();
                secondPageParams.put("Draw_window", "second");
                AnalyticsTracker.logEvent("NewbieGuide_page_show", secondPageParams);
                break;

            case 2:
                showStep(2);
                this.thirdDot.setBackground(getResources().getDrawable(R.drawable.page2));
                this.firstDot.setBackground(getResources().getDrawable(R.drawable.page1));
                this.secondDot.setBackground(getResources().getDrawable(R.drawable.page1));
                Map<String, String> thirdPageParams = new HashMap<>();
                thirdPageParams.put("Draw_window", "third");
                AnalyticsTracker.logEvent("NewbieGuide_page_show", thirdPageParams);
                break;

            default:
                break;
        }
    }

    /**
     * Replays the current page from the position saved when it was last left, or from 0. It
     * restarts playback only if the page was playing then.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (this.videoViews.get(this.currentPage) != null) {
            this.videoViews.get(this.currentPage).seekTo(this.savedPositions.get(this.currentPage));
            if (this.wasPlaying.get(this.currentPage)) {
                this.videoViews.get(this.currentPage).start();
            }
        }
    }

    /**
     * Commits with state loss allowed, so it can run after the host saved its state. If an
     * IllegalStateException is still thrown, it is printed and the dialog is not shown.
     */
    @Override
    public final void show(FragmentManager paramFragmentManager, String paramString) {
        try {
            FragmentTransaction transaction = paramFragmentManager.beginTransaction();
            transaction.add(this, paramString);
            transaction.commitAllowingStateLoss();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public interface OnFinishListener {
        void onFinished();
    }

    /**
     * Serves the pre-built page views. instantiateItem returns the view itself as the page key, so
     * isViewFromObject compares identity. destroyItem only detaches the view, leaving it in the
     * list so the same view and its video are reused.
     */
    final class GuidePagerAdapter extends PagerAdapter {
        Context context;
        List<ViewGroup> views;

        public GuidePagerAdapter(Context paramContext, List<ViewGroup> paramList) {
            this.context = paramContext;
            this.views = paramList;
        }

        @Override
        public final void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
            paramViewGroup.removeView(this.views.get(paramInt));
        }

        @Override
        public final int getCount() {
            // A null list yields zero pages.
            if (views != null) {
                return views.size();
            }
            return 0;
        }

        @Override
        public final Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
            paramViewGroup.addView(views.get(paramInt));
            return views.get(paramInt);
        }

        @Override
        public final boolean isViewFromObject(View paramView, Object paramObject) {
            return paramView == paramObject;
        }
    }
}

/*
 * Presents a full-screen tip that loops a bundled video and makes the continue text visible only
 * after a configured delay. Closing is left to PressGuideGotItListener, because outside touches
 * are disabled and PressGuideBackKeyListener takes the back key; PressGuideLoopListener restarts
 * the video each time it ends. Creating the view logs a show event and stores true under
 * LONGPRESS_CONFIG. startTime is set when the instance is built, and the got-it listener measures
 * the display time from it.
 */
package com.norsalix.game.colorfy.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.config.ConfigReader;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;

import net.vallara.common.analytics.AnalyticsTracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class PressGuideDialog extends DialogFragment
{

    /**
     * Built once when the class loads, from the app's package name, so AppContextHolder must
     * already hold a context when this class is first used.
     */
    private static String VIDEO_URI_PREFIX  =   "android.resource://" +
            AppContextHolder.getContext().getPackageName() + "/";

    /**
     * Milliseconds before the continue text appears, read for each instance from the NewbieGuide
     * config path.
     */
    private final int showDelayMs = ConfigReader.getInt(
            1000,
            new String[]{"Application", "NewbieGuide", "Window_NewbieGuide_Button_show"});

    private String videoUri =  VIDEO_URI_PREFIX + "2131689477";

    private TextView continueText;

    VideoView videoView;

    Date startTime = new Date();

    /**
     * Captured in onAttach, which runs before onCreateView reads SharedPreferences from it.
     */
    private Context appContext;

    private Handler handler = new Handler();

    private Runnable showContinueTask = new Runnable() {
        @Override
        public final void run() {
            continueText.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public final void onAttach(final Context context)
    {
        super.onAttach(context);
        this.appContext = context;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Sets up the window before inflating: no title, the fullscreen flag, a transparent decor
        // and a match-parent size, so the tip covers the screen.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getDialog().getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = window.getDecorView();
        decorView.setBackgroundColor(Color.TRANSPARENT);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        DeviceUtils.hideDialogDivider(getDialog());
        final View view = inflater.inflate(R.layout.dialog_press_guide, container);
        videoView = view.findViewById(R.id.videoview);
        videoView.setZOrderOnTop(true);
        videoView.setVideoURI(Uri.parse(videoUri));
        videoView.start();
        // Each completion restarts playback, so the clip loops while the dialog is open.
        videoView.setOnCompletionListener(new PressGuideLoopListener(this));

        final TextView title = view.findViewById(R.id.tips_dialog_title_text);
        title.setText(LocalizedContent.getInstance().getString("200005","HELPFUL TIP"));
        final TextView description = view.findViewById(R.id.tips_dialog_text_description);
        description.setText(LocalizedContent.getInstance().getString("300002", "Hold and swipe to color faster"));

        continueText = view.findViewById(R.id.text_continue);
        continueText.setText(LocalizedContent.getInstance().getString("300003", "I GOT IT"));
        continueText.setOnClickListener(new PressGuideGotItListener(this));
        continueText.setText(LocalizedContent.getInstance().getString("300003", "I GOT IT"));

        // onDestroy cancels this task if the dialog goes away before it fires.
        handler.postDelayed(showContinueTask, showDelayMs);

        final Map<String, String> map = new HashMap<>();
        map.put("Draw_window", "longtap");
        AnalyticsTracker.logEvent("NewbieGuide_page_show", map);


        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new PressGuideBackKeyListener(this));

        // The flag is written when the view is created, so it is set even if the continue text is
        // never tapped.
        final SharedPreferences preferences = appContext.getSharedPreferences("LONGPRESS_CONFIG", Activity.MODE_PRIVATE);
        preferences.edit().putBoolean("LONGPRESS_CONFIG", true).apply();
        return view;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // The null check lets the cleanup run only once; removing the callback keeps a late task
        // from touching continueText after destruction.
        if (showContinueTask != null)
        {
            handler.removeCallbacks(showContinueTask);
            handler = null;
            showContinueTask = null;
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    public final void show(final FragmentManager manager, final String tag)
    {
        try
        {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            // Allow state loss so showing after the state was saved does not throw
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }
}

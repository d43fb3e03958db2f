/*
 * Runs the app's main screen, a two-tab pager (home library and My Art) with a hold-to-preview
 * button and a first-start splash ad. onCreate sets up ads, permission analytics and the
 * permission request, upgrade checks, the pager, its custom tabs and the My Art red-dot observer,
 * the one-time introduce dialog and the privacy-status handling. onResume records the resume time
 * that onPause turns into a usage duration, and wires the preview button once. The touch listener,
 * setPreviewing, the handler and PreviewState share the preview state: a press starts the preview
 * animation, a quick tap shows a tip and delays the reset, and a long hold resets on release.
 * onDestroy cancels the animator, pending callbacks and observers.
 */
package com.norsalix.game.colorfy.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.main.MainPagerAdapter;
import com.norsalix.game.colorfy.activities.main.MainViewPager;
import com.norsalix.game.colorfy.ads.AdsManager;
import com.norsalix.game.colorfy.dialog.IntroduceDialog;
import com.norsalix.game.colorfy.framework.ads.AdAvailability;
import com.norsalix.game.colorfy.framework.analytics.Analytics;
import com.norsalix.game.colorfy.framework.config.AutopilotHelper;
import com.norsalix.game.colorfy.framework.config.SandBoxConfig;
import com.norsalix.game.colorfy.framework.level.UserLevelManager;
import com.norsalix.game.colorfy.framework.upgrade.AppUpgradeMonitor;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.framework.utils.TimedToast;
import com.norsalix.game.colorfy.framework.utils.ToastUtils;
import com.norsalix.game.colorfy.manager.PreviewState;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.picture.data.MyArtRedDot;
import com.norsalix.game.colorfy.permission.request.PermissionRequester;
import com.norsalix.game.colorfy.permission.request.RuntimePermissionRequester;
import com.norsalix.game.colorfy.permission.result.PermissionRationaleHandler;
import com.norsalix.game.colorfy.permission.result.PermissionResultHandler;
import com.norsalix.game.colorfy.file.PermissionTextHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends com.ihs.app.framework.activity.BaseActivity {

    /**
     * Shared requester and result-handler instances live in static fields, are created on first
     * use and reused by every later MainActivity.
     */
    public MainActivity() {
        if (RuntimePermissionRequester.instance == null)
            RuntimePermissionRequester.instance = new RuntimePermissionRequester();
        // The field initializers and the instance block that builds previewTouchListener run
        // before this constructor body.
        permissionRequester = RuntimePermissionRequester.instance;
        if (PermissionRationaleHandler.instance == null)
            PermissionRationaleHandler.instance = new PermissionRationaleHandler();
        permissionChecker = PermissionRationaleHandler.instance;
    }

    private PermissionRequester permissionRequester;
    private PermissionResultHandler permissionChecker;
    View previewButton;

    private AnimatorSet previewAnimator;
    ImageView previewImageView;
    /**
     * Time the preview button was pressed; a release before previewHoldThreshold
     * shows the "Hold to preview." tip
     */
    Date pressTime;
    /**
     * Press duration in milliseconds that separates a tap from a hold, 350 by default.
     */
    int previewHoldThreshold = com.ihs.commons.config.ConfigReader.getInt(350, new String[]{"Application", "Preview", "Preview_Click_Hold_Distinguish"});
    String previewTip = LocalizedContent.getInstance().getString("500122", "Hold to preview.");
    /**
     * How long the tap tip stays on screen, in milliseconds, 2000 by default.
     */
    int tipDuration = com.ihs.commons.config.ConfigReader.getInt(2000, new String[]{"Application", "Preview", "Preview_Button_Click_Tip_Duration"});

    private long lastResumeTime;
    private long pauseTime;

    private final int tabCount = 2;

    /**
     * Delay in milliseconds before a tap's preview state is reset, 3000 by default.
     */
    int previewDuration = com.ihs.commons.config.ConfigReader.getInt(3000, new String[]{"Application", "Preview", "Preview_Button_Click_Duration"});
    Handler handler = new Handler();
    /**
     * Posted after a short tap and removed on the next press, so a new press keeps the preview
     * state it starts.
     */
    Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            setPreviewing(false);
        }
    };

    private MainViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView myArtRedDot;

    /**Updates the red dot of the My Art tab*/
    private com.ihs.commons.notification.NotificationListener myArtRedDotListener = new com.ihs.commons.notification.NotificationListener() {
        @Override
        public void onReceive(String s, com.ihs.commons.utils.NotificationData notificationData) {
            // myArtRedDot must already be set when this runs; onCreate assigns it before
            // registering this listener.
            if (MyArtRedDot.hasRedDots()) {
                myArtRedDot.setBackgroundResource(R.drawable.red_point);
            } else {
                myArtRedDot.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    };

    /**
     * Reacts only when the status changes to TO_BE_CONFIRMED; every other transition is ignored.
     */
    private com.ihs.app.framework.c_2.d privacyStatusListener = new com.ihs.app.framework.c_2.d() {
        @Override
        public void a(com.ihs.app.framework.c_2.b_2 oldPrivacyStatus, com.ihs.app.framework.c_2.b_2 newPrivacyStatus) {
            //Called when privacy is changed for some event.
            if (newPrivacyStatus == com.ihs.app.framework.c_2.b_2.TO_BE_CONFIRMED) {
                showPrivacyPolicy();
            }
        }
    };

    private void showPrivacyPolicy() {
        com.ihs.app.framework.c_2.a_2 dialogStyle = com.ihs.app.framework.c_2.a_2.AGREE_STYLE;
        com.ihs.app.framework.c_2.a(this, dialogStyle,
                "http://cdn.sample-host.example/docs/privacy.html");
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // A pushed fragment is popped first, so back leaves the activity only when the fragment
        // back stack is empty.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            // Leaving from the My Art tab clears its marks, the same as switching away from that
            // tab in onPageSelected.
            if (viewPager.getCurrentItem() == MainPagerAdapter.MainTab.MY_ART.index) {
                MyArtRedDot.clearMyArtMarks();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ads are resumed and express and reward ads are preloaded before any layout is set.
        AdsManager.onResume(this);
        AdsManager.preloadExpressAds();
        AdsManager.preloadRewardAds();

        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Authorization analytics are sent only while ads are enabled.
        if (AdAvailability.isEnabled()) {
            boolean authorizationPhoneState =
                    getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED;

            JSONObject paraMap = new JSONObject();

            try {
                // Records the phone-state permission as 1 when granted and 0 otherwise.
                if (authorizationPhoneState) {
                    paraMap.put("authorization_phonestate_result", 1);
                } else {
                    paraMap.put("authorization_phonestate_result", 0);
                }
            } catch (Exception exception) {
                com.ihs.commons.logging.Logger.debug("SampleTag", exception.getMessage());
            }

            boolean authorizationWriteStorage =
                    getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
            boolean authorizationReadStorage =
                    getPackageManager().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
            try {
                // Storage counts as authorized (1) only when both read and write are granted;
                // either one missing gives 0.
                if (authorizationWriteStorage && authorizationReadStorage) {
                    paraMap.put("authorization_storage_result", 1);
                } else {
                    paraMap.put("authorization_storage_result", 0);
                }
            } catch (Exception exception) {
                com.ihs.commons.logging.Logger.debug("SampleTag", exception.getMessage());
            }

            Analytics.logEvent("authorization", paraMap);
        }

        // All three permissions are requested together with the shared request code; the answer
        // arrives in onRequestPermissionsResult.
        permissionRequester.requestPermissions(this, permissions, PermissionTextHelper.permissionRequestCode);
        AppUpgradeMonitor.getInstance().setupUpgradeMonitor(this);
        AppUpgradeMonitor.checkForUpgrade();
        AppUpgradeMonitor.trackVersionUpgrade();

        // The layout is set only here, so the findViewById calls must come after this line.
        setContentView(R.layout.main_activity);

        viewPager = (MainViewPager) findViewById(R.id.main_view_pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Opening My Art clears its red dots, and selecting any other tab clears the My
                // Art marks.
                if (position == MainPagerAdapter.MainTab.MY_ART.index) {
                    MyArtRedDot.clearRedDots();
                } else {
                    MyArtRedDot.clearMyArtMarks();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // At a cold start the Splash ad covers the home screen until it ends or none can be had.
        if (savedInstanceState == null) {
            // Only at a cold start (no saved state) is the splash container shown; it is hidden
            // when the ad callback reports it finished.
            final View splash = findViewById(R.id.splash_container);
            splash.setVisibility(View.VISIBLE);
            AdsManager.showSplashAd(this, (ViewGroup) splash, "Splash", new AdsManager.AdsCallback() {
                @Override
                public void onFinished() {
                    splash.setVisibility(View.GONE);
                }
            });
        }

        tabLayout = (TabLayout) findViewById(R.id.main_tab_layout);

        String[] tabs = new String[]{"LIBRARY", "MY ART"};
        // Localized strings replace the initial "LIBRARY" and "MY ART" labels, with "HOME" and
        // "MINE" as fallbacks.
        tabs[0] = LocalizedContent.getInstance().getString("200001", "HOME");
        tabs[1] = LocalizedContent.getInstance().getString("200004", "MINE");
        int[] tabIcons = new int[]{R.drawable.library, R.drawable.characters};

        // Tabs are created from the adapter here, so getTabAt in the loop below depends on this
        // call.
        tabLayout.setupWithViewPager(viewPager);

        // tabCount is fixed at 2 and matches the two entries in tabs and tabIcons.
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View view = View.inflate(this, R.layout.item_tab, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);

            TextView textView = (TextView) view.findViewById(R.id.tab_text);
            textView.setText(tabs[i]);

            imageView.setImageResource(tabIcons[i]);
            tab.setCustomView(view);
            // Tab 1 is the My Art tab; its red-dot view is stored before the observer is
            // registered so the listener never sees a null view.
            if (i == 1) {
                myArtRedDot = (ImageView) view.findViewById(R.id.red_dot);

                com.ihs.commons.notification.Notifier.addObserver("my_art_red_dot_changed", myArtRedDotListener);
            }
        }

        // The introduce dialog appears once, and the stored flag keeps it from being shown on
        // later launches.
        if (!PrefsUtils.getBoolean("introduce_dialog_has_showed", false)) {
            IntroduceDialog dialog = new IntroduceDialog();
            dialog.show(getSupportFragmentManager(), "");
            PrefsUtils.putBoolean("introduce_dialog_has_showed", true);
        }

        com.ihs.app.framework.c_2.b_2 privacyStatus = com.ihs.app.framework.c_2.c();
        // A status that is already TO_BE_CONFIRMED shows the policy at once; otherwise
        // privacyStatusListener is registered so a later change can show it.
        if (privacyStatus == com.ihs.app.framework.c_2.b_2.TO_BE_CONFIRMED) {
            showPrivacyPolicy();
        } else { //Listen for privacy change event.
            com.ihs.app.framework.c_2.a(privacyStatusListener);
        }
        
        // In a debugging build the ReleaseMode singleton is switched off.
        if (com.ihs.app.framework.AppContextHolder.isDebugging) {
            net.vallara.mode.ReleaseMode.getInstance().enabled = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Listeners are removed before cancel so the end callback does not run against a destroyed
        // view.
        if (previewAnimator != null) {
            previewAnimator.removeAllListeners();
            previewAnimator.cancel();
        }
        // The pending reset is dropped and the handler and runnable references are cleared.
        if (handler != null) {
            handler.removeCallbacks(hideTipRunnable);
            handler = null;
            hideTipRunnable = null;
        }

        com.ihs.commons.notification.Notifier.removeObserver("my_art_red_dot_changed", myArtRedDotListener);
        // Unregisters the listener that onCreate may have registered.
        com.ihs.app.framework.c_2.b(privacyStatusListener);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        MobclickAgent.onPause(this);
        // Seconds since the last resume, e.g. resumed at 1000 s and paused at 1045 s logs 45 as
        // choose_picture_time.
        pauseTime = System.currentTimeMillis() / 1000;
        long duration = pauseTime - lastResumeTime;
        AutopilotHelper.logAppEvent("choose_picture_time", (int) duration);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The shared handler decides whether the request counts as granted; the toast and logged
        // result follow from that answer.
        boolean granted = permissionChecker.handlePermissionResult(this, permissions, grantResults);

        if (true == granted) {
            ToastUtils.showToast("500108", "Authorized success");
            if (AdAvailability.isEnabled()) {
                JSONObject paraMap = new JSONObject();
                try {
                    // Logs authorization_result 1 for a grant; the else branch logs 0.
                    paraMap.put("authorization_result", 1);
                } catch (Exception exception) {
                    com.ihs.commons.logging.Logger.debug("SampleTag", exception.getMessage());
                }
                Analytics.logEvent("authorization", paraMap);
            }
        } else {
            ToastUtils.showToast("500110", "Please authorize the app first, otherwise it will not work properly");
            if (AdAvailability.isEnabled()) {
                JSONObject paraMap = new JSONObject();
                try {
                    paraMap.put("authorization_result", 0);
                } catch (Exception exception) {
                    com.ihs.commons.logging.Logger.debug("SampleTag", exception.getMessage());
                }
                Analytics.logEvent("authorization", paraMap);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Stored in whole seconds for the duration computed in onPause.
        lastResumeTime = System.currentTimeMillis() / 1000;

        //Init preview view
        if (previewButton == null) {
            previewButton = findViewById(R.id.main_colour_picture);
            // Only in the medium sandbox mode is the button shown and wired; in other modes it is
            // removed from its parent.
            if (SandBoxConfig.getModeLevel() == SandBoxConfig.ModeConstants.modeMedium) {
                previewButton.setVisibility(View.VISIBLE);
                previewButton.setOnTouchListener(previewTouchListener);

                // The stored state is reset so a stale preview flag does not block
                // setPreviewing(true) on the first press.
                PreviewState.setPreviewing(false);
            } else {
                ((ViewGroup) (previewButton.getParent())).removeView(previewButton);
            }
        }

        // A pending level-up switches to the HOME tab.
        if (UserLevelManager.isLevelUp()) {
            viewPager.setCurrentItem(MainPagerAdapter.MainTab.HOME.index);
        }
    }

    private void setPreviewing(boolean enablePreview) {
        // Repeating the current state does nothing, so pressing again while previewing does not
        // restart the animation.
        if (enablePreview == PreviewState.isPreviewing()) {
            return;
        }

        //When enabling preview, show the preview image
        if (enablePreview) {
            // The view and the animator are looked up and built lazily on the first preview, then
            // reused.
            if (previewImageView == null) {
                previewImageView = (ImageView)findViewById(R.id.preview_color_picture_animation_view);
            }
            previewImageView.setVisibility(View.VISIBLE);

            if (previewAnimator == null) {
                previewAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.preview_color_picture_animation);
                previewAnimator.setTarget(previewImageView);
                previewAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        // The preview image hides itself when the animation ends, independent of
                        // the stored preview state.
                        previewImageView.setVisibility(View.GONE);
                    }
                });
            }
            // Disabling preview only updates PreviewState; it neither stops the animator nor hides
            // the image.
            previewAnimator.start();
        }

        //Save preview state
        PreviewState.setPreviewing(enablePreview);
    }

    private View.OnTouchListener previewTouchListener;
    {
        // Built in an instance block, so it exists before onResume attaches it to the button.
        previewTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A press shows the pressed background, records the time, cancels any pending
                    // reset and starts the preview.
                    case MotionEvent.ACTION_DOWN:
                        previewButton.setBackgroundResource(R.drawable.main_preview_color_btn_press);

                        pressTime = new Date();
                        handler.removeCallbacks(hideTipRunnable);
                        setPreviewing(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // A cancel is handled like a release: the normal background returns and the
                    // press length is measured.
                    case MotionEvent.ACTION_UP:
                        previewButton.setBackgroundResource(R.drawable.main_preview_color_btn);
                        Date releaseTime = new Date();
                        // e.g. with threshold 350, a 200 ms tap shows the tip and resets the state
                        // after previewDuration, while a 500 ms hold resets it at once.
                        if (releaseTime.getTime() - pressTime.getTime() < previewHoldThreshold) {
                            TimedToast.show(MainActivity.this, previewTip, tipDuration); //Show "Hold to preview",cancel preview after a while
                            handler.postDelayed(hideTipRunnable, previewDuration);
                        } else {
                            setPreviewing(false);
                        }
                        break;
                }
                // Returning true consumes every event, so the button also receives the matching
                // release after a press.
                return true;
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

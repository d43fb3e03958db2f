/*
 * Shows one placement's ads inside a RelativeLayout and replaces them over time. switchAd reuses
 * an unexpired pendingAd or starts an AdLoader, whose first received ad becomes pendingAd. A
 * shared runnable then reports to prepareCallback and calls showPendingAd, which checks
 * shouldSwitch, builds the ad's view, makes it currentAd and animates through a SwitchStyle;
 * PostShowTask ends the switch with resetSwitching. Refreshes come from prepareAd, the auto-switch
 * timer, VisibilityTracker callbacks gated by autoSwitchMode bits, and AdPlacementController
 * inventory changes that can preempt a lower-CPM ad. A non-null loader and the switchInProgress
 * flag act as locks against overlapping loads and switches.
 */
package net.vallara.ads.expressad;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.ContainerView;
import net.vallara.ads.base.ExpressVendorConfig;
import net.vallara.ads.base.AppStateMonitor;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.base.analytics.FirebaseTraceManager;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.common.analytics.AnalyticsTracker;
import net.vallara.ads.common.task.DelayTimer;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.thread.ThreadHandlers;
import net.vallara.ads.config.AdPlacementController;
import net.vallara.ads.expressad.download.CancelDownloadTask;
import net.vallara.ads.expressad.download.NativeAdThemeManager;
import net.vallara.ads.expressad.download.ThemeLoadTask;
import net.vallara.ads.expressad.nativead.NativeAdViewBinder;
import net.vallara.ads.expressad.switchstyle.SwitchStyle;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.lifecycle.AcbAdsLifeCycle;

public final class ExpressAdView extends RelativeLayout implements AdPlacementController.PlacementListener, VisibilityTracker.VisibilityListener {
    /**
     * Key for this view's config map, its AdPlacementController, its AdLoader, pool preloads and
     * shown-ad records.
     */
    public final String placementId;
    /**
     * When true, shouldSwitch refuses every switch, and prepareAd and onInventoryChanged return
     * without doing anything.
     */
    public boolean destroyed;
    /**
     * Shown until the first switch, and used as the outgoing view in that switch's animation when
     * no ad was shown before.
     */
    View defaultView;
    public ExpressAdViewListener listener;
    public VisibilityTracker visibilityMonitor;
    /**
     * Stays null until showPendingAd puts the first ad on screen; shouldSwitch and canPreempt
     * treat null as "nothing showing, switch freely".
     */
    public ShownAd currentAd;
    /**
     * Loaded or fetched ad waiting to be shown. showPendingAd hands it to currentAd and clears it,
     * and it is released and cleared when it expires or yields no view.
     */
    public Ad pendingAd;
    /**
     * Non-null while a load runs. switchAd starts a new load only when it is null, and
     * onInventoryChanged and its timer skip preemption while it is set.
     */
    private AdLoader loader;
    /**
     * Auto-switch timer; scheduleAutoSwitch cancels and replaces it, so at most one is armed
     * through that path.
     */
    private DelayTimer refreshTimer;
    /**
     * Rebuilt by initPlacement at construction and after each config change. A null value disables
     * auto refresh and preemption and leaves shouldSwitch on its strict-interval path.
     */
    private ExpressAdConfig adConfig;
    /**
     * Set once the first switch gets a view on screen; from then on setDefaultView only stores its
     * view.
     */
    private boolean switched;
    private AcbError loadError;
    /**
     * Non-null while a preemption attempt is scheduled, which makes onInventoryChanged ignore
     * further inventory changes.
     */
    private DelayTimer delayTimer = null;
    /**
     * Keyed by lowercased vendor name, with "default" as the fallback. setCustomLayout fills only
     * the "default" entry.
     */
    private Map<String, ContainerView.CustomLayout> customLayouts = new HashMap<>();
    /**
     * Copied onto each new ad container so that every ad is placed like this view's own children.
     */
    private int gravity = Gravity.CENTER;
    /**
     * Highest reason requested since the last show. runnablePostShow passes it to showPendingAd
     * and then resets it to None.
     */
    private SwitchReason pendingSwitch = SwitchReason.None;
    /**
     * Highest source requested since the last show; cancelLoad(false) leaves a load alone while
     * this is App.
     */
    private RefreshSource pendingSource = RefreshSource.None;
    /**
     * Set on entry to showPendingAd and cleared only by resetSwitching, so a second show attempt
     * during an animation is dropped.
     */
    private boolean switchInProgress = false;

    // 0 = disable
    // bit 1: auto-refresh timer ticks
    // bit 2: visibility auto refresh
    private int autoSwitchMode = 0;

    /**
     * One-shot callback from prepareAd; runnablePostShow reports to it once and then clears it.
     */
    private PrepareCallback prepareCallback = null;

    public ExpressAdView(Context context, String placementId) {
        // The application context is used, so the hosting activity is unknown until
        // onAttachedToWindow looks it up.
        super(context.getApplicationContext());
        // The manager is initialised before initPlacement asks it for this placement's controller.
        ExpressAdManager.getInstance().init(AppContext.getContext());
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);
        this.placementId = placementId;

        // Fill this.adConfig
        initPlacement(placementId);

        // Auto switching and visibility tracking stay off until setAutoSwitchAd is given a
        // non-zero mode.
        autoSwitchMode = 0;

        this.visibilityMonitor = new VisibilityTracker(this, this);

        // Config changes re-run initPlacement, which keeps adConfig and the preemption listener
        // registration up to date.
        AppConfig.addConfigChangeListener(configListener);

        Logger.debug("AcbExpressAdView", "new AcbExpressAdView");
    }

    public ConfigChangeListener configListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged() {
            // initPlacement is posted to the main handler rather than run on the caller's thread,
            // since it touches adConfig and the timers that the rest of this view uses.
            ThreadHandlers.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initPlacement(placementId);
                }
            });
        }
    };

    private void initPlacement(String placementId) {
        // 刷新 ExpressAdConfig
        adConfig = ExpressAdConfig.fromConfig("expressad", placementId, AppConfig.getMap(new String[]{"expressAds", placementId}));

        // Asks the worker handler to cancel this placement's pending theme downloads in
        // NativeAdThemeManager.
        releaseCache();

        // Register / Unregister
        final AdPlacementController controller = ExpressAdManager.getInstance().getController(getContext(), this.placementId);
        // With preemption on, this view listens to its controller for onInventoryChanged. With it
        // off, the view stops listening and drops any already scheduled preemption.
        if (isPreemptEnabled()) {
            if (controller != null) {
                controller.addListener(this);
            }

        } else {
            if (controller != null) {
                controller.removeListener(ExpressAdView.this);
            }

            cancelDelayedPreempt();
        }
    }

    private void switchAd(RefreshSource source, final SwitchReason reason) {
        // delayed invocation of switchAd
        if (reason.isHigherThan(pendingSwitch)) {
            pendingSwitch = reason;
        }
        if (source.isHigherThan(pendingSource)) {
            pendingSource = source;
        }

        final Runnable runnablePostShow = new Runnable() {
            @Override
            public void run() {
                // The prepare result is decided only by whether a pendingAd exists, before
                // showPendingAd may consume it or refuse to show it.
                if (prepareCallback != null) {
                    if (pendingAd != null) {
                        prepareCallback.onPrepared();
                    } else {
                        prepareCallback.onPrepareFailed();
                    }
                    prepareCallback = null;
                }
                showPendingAd(pendingSwitch);
                pendingSwitch = SwitchReason.None;
                pendingSource = RefreshSource.None;
            }
        };

        if (pendingAd != null && !pendingAd.isExpired()) {
            // 使用pendingAd
            new Handler().post(runnablePostShow);
            return;
        }

        // An expired pendingAd is released and dropped so that a fresh load replaces it.
        if (pendingAd != null && pendingAd.isExpired()) {
            pendingAd.release();
            pendingAd = null;
        }

        // 开始加载广告
        if (loader == null) {

            // Only one AdLoader runs at a time; while it runs, further switchAd calls only raise
            // the pending reason and source.
            loader = new AdLoader(placementId);
            Logger.debug(getClass().getName(), "start load ad");
            loader.load(new AdLoader.LoadListener() {
                // Ads may arrive in several batches, and all of them are collected until
                // onLoadFinished.
                private List<Ad> receivedAds = new ArrayList<>();
                @Override
                public void onAdsReceived(List<Ad> ads) {
                    if (ads != null) {
                        receivedAds.addAll(ads);
                    }
                }

                @Override
                public void onLoadFinished(AcbError loadResult) {
                    Logger.debug(getClass().getName(), "load ad finished : " + loadResult);
                    // Remembers the last load result, which may be an error even when some ads
                    // arrived.
                    loadError = loadResult;
                    // The loader is cleared before the show attempt, so onInventoryChanged and
                    // switchAd can start again afterwards.
                    ExpressAdView.this.loader = null;
                    ExpressAdView.this.releaseCache();
                    if (!receivedAds.isEmpty()) {
                        if (Logger.isDebug()) {
                            if (pendingAd != null) {
                                // In debug builds this asserts that no pendingAd was set while the
                                // load ran.
                                throw new AssertionError("toShowExpressAd should be null");
                            }
                        }
                        // Only the first received ad becomes pendingAd.
                        pendingAd = receivedAds.get(0);
                        logAdState();
                    }
                    // Runs synchronously, even when no ad arrived, so the prepare callback hears
                    // onPrepareFailed and showPendingAd resets the switching state.
                    runnablePostShow.run();
                }
            });
        }
    }

    private void showPendingAd(SwitchReason reason) {
        // A switch is already running. This call is dropped, and whatever is pendingAd stays for a
        // later attempt.
        if (switchInProgress) {
            return;
        }
        switchInProgress = true;
        if (pendingAd == null) {
            // Each early return goes through resetSwitching, which clears the flag and restarts
            // preloading and the auto-switch timer.
            resetSwitching();
            return;
        }

        // Do we really need to switch?
        if (!shouldSwitch(reason)) {
            // A refused ad stays in pendingAd. Example: with autoSwitchMode 0, prepareAd passes
            // reason None, shouldSwitch refuses it, and the prepared ad waits for a later switch.
            resetSwitching();
            return;
        }

        // Now we can switch!
        if (adConfig != null && adConfig.compressImages && pendingAd instanceof NativeAdViewBinder) {
            // Native images are decoded as RGB_565, sized to the screen width with a 1.9 aspect
            // ratio and an 80 dp icon. Example: width 1080 px at density 3 gives a 1080x568
            // primary image and a 240x240 icon.
            NativeAdViewBinder nativeAdViewBinder = (NativeAdViewBinder) pendingAd;
            nativeAdViewBinder.bitmapConfig = Bitmap.Config.RGB_565;
            DisplayMetrics display = getResources().getDisplayMetrics();
            int w = display.widthPixels;
            float density = display.density;
            int height = (int) (w / 1.9);
            int icon_side = (int) (80 * density);
            nativeAdViewBinder.iconHeight = icon_side;
            nativeAdViewBinder.iconWidth = icon_side;
            nativeAdViewBinder.primaryWidth = w;
            nativeAdViewBinder.primaryHeight = height;
        }

        View newView;
        if (pendingAd instanceof NativeAdViewBinder) {
            // The vendor-specific layout is preferred; without it the "default" one is used, and
            // without either the binder builds its own container from uiAssetsPath.
            ContainerView.CustomLayout layout = customLayouts.get(pendingAd.getVendor().name.toLowerCase(Locale.ENGLISH));
            if (layout == null) {
                layout = customLayouts.get("default");
            }
            if (layout == null) {
                newView = ((NativeAdViewBinder) pendingAd).getContainerView(getContext(), uiAssetsPath);
            } else {
                NativeAdViewBinder binder = (NativeAdViewBinder) pendingAd;
                Context context = getContext();
                // The built container is cached on the binder, so showing the same binder again
                // reuses its views instead of inflating the layout again.
                if (binder.containerView == null) {
                    if (binder.nativeAd == null) {
                        Logger.debug(binder.getClass().getName(), "nativeAd is null");
                        newView = null;
                    } else {
                        ContainerView.NativeAdContainerView adContainer = new ContainerView.NativeAdContainerView(context);
                        // The layout is inflated without attaching it; bindViews receives the
                        // container and the content view separately.
                        View contentView = LayoutInflater.from(context).inflate(layout.layoutId, adContainer, false);
                        if (contentView != null) {
                            NativeAdViewBinder.ViewHolder holder = new NativeAdViewBinder.ViewHolder();
                            holder.bodyView = contentView.findViewById(layout.bodyId);
                            holder.iconView = contentView.findViewById(layout.iconId);
                            holder.actionView = contentView.findViewById(layout.actionId);
                            holder.choiceView = contentView.findViewById(layout.choiceId);
                            holder.titleView = contentView.findViewById(layout.titleId);
                            holder.primaryView = contentView.findViewById(layout.imageId);
                            binder.bindViews(adContainer, contentView, holder, binder.nativeAd);
                            binder.containerView = adContainer;
                            newView = binder.containerView;
                        } else {
                            Logger.debug(binder.getClass().getName(), "create contentView fail");
                            newView = null;
                        }
                    }
                } else {
                    newView = binder.containerView;
                }
            }
        } else {
            // Ads that are not native binders supply their own ready-made express view.
            newView = pendingAd.getExpressView(getContext());
        }

        // An ad that yields no view is released and dropped, and the switch is abandoned.
        if (newView == null) {
            pendingAd.release();
            pendingAd = null;
            resetSwitching();
            return;
        }

        RelativeLayout container;
        if (ExpressAdManager.getInstance().showDebugInfo) {
            // With debug info on, the ad is wrapped in an ExpressAdLayout built from its vendor
            // config.
            container = new ExpressAdLayout(getContext(), pendingAd.getVendorConfig());
        } else {
            container = new RelativeLayout(getContext());
        }
        container.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        container.setGravity(gravity);
        container.addView(newView);
        addView(container);

        final SwitchStyle switchStyle = SwitchStyle.parse(adConfig != null ? adConfig.switchAnimation : null);

        // The previous ad is kept so the animation can move from its view, and so PostShowTask can
        // release it afterwards.
        final ShownAd previousShown = currentAd;
        currentAd = new ShownAd(pendingAd, container);

        List<Ad> shownAds = new ArrayList<>();
        shownAds.add(pendingAd);
        AcbAdsLifeCycle.getInstance().recordShown(placementId, shownAds);

        // The callback marks this ShownAd as viewed when the ad reports that it was shown.
        currentAd.ad.shownListener = new ExpressAdShownCallback(ExpressAdView.this);

        // Ownership passes to currentAd here; from now on this ad is released through PostShowTask
        // when it is replaced.
        pendingAd = null;
        logAdState();

        if (Logger.isDebug()) {
            Toast.makeText(getContext(), "ExpressAd Switching:[" + placementId + "]", Toast.LENGTH_SHORT).show();
        }

        // 统计
        String vendorName = currentAd.ad.getVendor().name.toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(vendorName)) {
            if (vendorName.endsWith("express")
                    || vendorName.endsWith("banner")) {
                Map<String, Object> props = new HashMap<>();
                props.put(currentAd.ad.getVendorConfig().statsKey, "");
                AnalyticsTracker.logEvent("lib_2", props);
                AnalyticsTracker.logEvent("lib_2", null);
            }
        }

        // de-facto switching done.

        if (currentAd.shownAtMs == -1) {
            // A new ShownAd starts at -1, so this stamps the show time from which
            // isShownLongEnough and onInventoryChanged measure.
            currentAd.shownAtMs = System.currentTimeMillis();
        }

        // trigger shown callback
        switched = true;

        // Runs after the animation; it releases the previous ad, notifies the listener and calls
        // resetSwitching to end the switch.
        final PostShowTask postShowTask = new PostShowTask(ExpressAdView.this, previousShown);

        // The animation needs real sizes, so it runs at once only when this view has already been
        // measured.
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            switchStyle.performSwitch(ExpressAdView.this,
                    (previousShown == null) ? defaultView : previousShown.view,
                    currentAd.view,
                    postShowTask
            );
        } else {
            // View未layout，下一次layout时监听
            getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWaiter(ExpressAdView.this, switchStyle, previousShown, postShowTask));
        }
    }

    /**
     * Nothing shown means any ad may take the slot. Otherwise the new CPM must exceed the current
     * one and reach it times preemptCpmRatio. Example: current 2.0 with ratio 1.5 needs at least
     * 3.0, so 2.5 is refused. Vendor configs that are not ExpressVendorConfig never allow
     * preemption outside debug builds, where they fail an assertion.
     */
    private boolean canPreempt(float newCPM) {
        if (currentAd == null) {
            // 当前正在展示空广告
            return true;
        } else if (currentAd.ad.getCpm() < newCPM) {
            AdVendorConfig conf = currentAd.ad.getVendorConfig();
            if (Logger.isDebug()) {
                if (!(conf instanceof ExpressVendorConfig)) {
                    throw new AssertionError("this ad's vendorConfig should be instance of AcbExpressVendorConfig");
                }
            }
            if (conf instanceof ExpressVendorConfig
                    && currentAd.ad.getCpm() * ((ExpressVendorConfig) conf).preemptCpmRatio <= newCPM) {
                return true;
            }
        }
        Logger.debug(getClass().getName(), "Can not preempt show because CPM is not high enough");
        return false;
    }

    /**
     * Both modes refuse once destroyed. In auto mode a hidden view only takes InitiativeSwitch.
     * With mode 0 only InitiativeSwitch proceeds at all. Past those checks, a switch happens when
     * nothing is shown, when the current ad was shown long enough, or when strictSwitchInterval is
     * off and the reason ranks above AutoSwitch.
     */
    private boolean shouldSwitch(SwitchReason reason) {
        if (destroyed) {
            Logger.debug("ExpressShouldSwitchCheck", "Already Destroyed, should NOT.");
            return false;
        }
        if (autoSwitchMode != 0) {
            if (!visibilityMonitor.isVisible() && reason != SwitchReason.InitiativeSwitch) {
                Logger.debug("ExpressShouldSwitchCheck", "Not visible, should NOT.");
                return false;
            }
            if (currentAd == null) {
                Logger.debug("ExpressShouldSwitchCheck", "No Ads showing, should SWITCH.");
                return true;
            }
            if ((adConfig != null && !adConfig.strictSwitchInterval && reason.isHigherThan(SwitchReason.AutoSwitch)) || currentAd.isShownLongEnough()) {
                Logger.debug("ExpressShouldSwitchCheck", "ShownLongEnough, should SWITCH.");
                return true;
            }
            Logger.debug("ExpressShouldSwitchCheck", "Not ShownLongEnough, should NOT.");
            return false;

        } else {
            if (reason != SwitchReason.InitiativeSwitch) {
                Logger.debug("ExpressShouldSwitchCheck", "Not InitiativeRefreshAd, should NOT.");
                return false;
            }
            if (currentAd == null) {
                Logger.debug("ExpressShouldSwitchCheck", "No Ads showing, should SWITCH.");
                return true;
            }
            if ((adConfig != null && !adConfig.strictSwitchInterval && reason.isHigherThan(SwitchReason.AutoSwitch)) || currentAd.isShownLongEnough()) {
                Logger.debug("ExpressShouldSwitchCheck", "ShownLongEnough, should SWITCH.");
                return true;
            }
            Logger.debug("ExpressShouldSwitchCheck", "Not ShownLongEnough, should NOT.");
            return false;
        }
    }

    private void refreshAd(RefreshSource source, final SwitchReason reason) {
        // A refused refresh still restarts preloading and the timer, so auto switching keeps
        // ticking.
        if (!shouldSwitch(reason)) {
            restartRefresh();
            return;
        }

        FirebaseEventLogger.logEventParam("AcbAds_Info_ExpressAdViewRefresh", "refresh", placementId + "$&" + reason.toString());

        Logger.debug(getClass().getName(), "start switchAd");
        switchAd(source, reason);
    }

    private boolean isCachedCpmHighEnough() {
        // Compares the controller's top cached CPM with the current ad. A missing controller
        // counts as 0.0, which passes only when nothing is shown.
        AdPlacementController controller = ExpressAdManager.getInstance().getController(getContext(), placementId);
        return canPreempt(controller == null ? 0.0F : controller.getTopCpmValue());
    }

    /**
     * 取消正在进行的加载
     */
    public final void cancelLoad(boolean manually) {
        // Non-manual cancels leave prepareAd loads (source App) running. After cancelling, the
        // pool is topped up through refreshLoad if auto mode is on.
        if (manually || pendingSource != RefreshSource.App) {
            if (loader != null) {
                loader.cancel();
                loader = null;
                refreshLoad();
            }
        }
    }

    public final boolean hasPendingAd() {
        // An expired ad does not count, even though it is still held in pendingAd.
        return (pendingAd != null && !pendingAd.isExpired());
    }

    public final void cancelDelayedPreempt() {
        if (delayTimer != null) {
            delayTimer.cancel();
            // Clearing the field lets onInventoryChanged schedule a new attempt.
            delayTimer = null;
        }
    }

    public final void cancelAutoSwitch() {
        if (refreshTimer != null) {
            // The field is not cleared; scheduleAutoSwitch cancels and replaces the timer anyway.
            refreshTimer.cancel();
        }
    }

    /**
     * Becoming visible refreshes at once when bit 2 of autoSwitchMode is set. Bit 1 restarts the
     * timer, and also refreshes right away if nothing is shown yet. Becoming hidden stops the
     * timer, cancels loads other than App ones and drops pending preemption.
     */
    @Override
    public final void onVisibilityChanged() {
        if (visibilityMonitor.isVisible()) {
            if ((autoSwitchMode & 2) == 2) {
                refreshAd(RefreshSource.Auto, SwitchReason.VisibilityChange);
            }

            if ((autoSwitchMode & 1) == 1) {
                scheduleAutoSwitch();
                if (currentAd == null) {
                    refreshAd(RefreshSource.Auto, SwitchReason.AutoSwitch);
                }
            }
        } else {
            cancelAutoSwitch();
            cancelLoad(false);
            cancelDelayedPreempt();
        }
    }

    private int getRefreshIntervalInMs() {
        if (adConfig == null) {
            return 0;
        }
        // Converts seconds to milliseconds, for example 30 to 30000.
        return (adConfig.autoRefreshConfig.intervalSeconds) * 1000;
    }

    public final void setAutoSwitchAd(int mode) {
        // Repeating the same mode does nothing. Example: changing from 1 to 3 keeps the timer and
        // adds visibility-driven refreshes.
        if (autoSwitchMode != mode) {
            autoSwitchMode = mode;

            // cancel current pending load
            cancelLoad(false);

            if ((mode & 1) == 0) {
                cancelAutoSwitch();
            } else {
                scheduleAutoSwitch();
            }
            if (mode == 0) {
                // Mode 0 stops visibility tracking; any non-zero mode starts it below.
                this.visibilityMonitor.dispose();
            } else {
                // start tracking visibility
                VisibilityTracker tracker = this.visibilityMonitor;
                // The attached flag tells onAttachedToWindow to add the pre-draw listener back
                // after a detach.
                tracker.attached = true;
                // Each listener, receiver and lifecycle callback is removed before it is added, so
                // calling this again with another non-zero mode leaves a single registration.
                tracker.view.getViewTreeObserver().removeOnPreDrawListener(tracker.preDrawListener);
                try {
                    // Android throws IllegalArgumentException when unregistering a receiver that
                    // is not registered, which is the normal case on the first start.
                    tracker.view.getContext().unregisterReceiver(tracker.receiver);
                } catch (IllegalArgumentException ignored) {
                }
                tracker.view.getViewTreeObserver().addOnPreDrawListener(tracker.preDrawListener);
                AppStateMonitor.getInstance().addScreenListener(tracker);
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.USER_PRESENT");
                filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                try {
                    // A failed registration is reported to Crashlytics, and tracking goes on
                    // without this receiver.
                    tracker.view.getContext().registerReceiver(tracker.receiver, filter);
                } catch (Throwable e) {
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignored) {
                    }
                }
                ((Application) tracker.view.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(tracker.lifecycleCallbacks);
                ((Application) tracker.view.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(tracker.lifecycleCallbacks);
            }
        }
    }

    private void logAdState() {
        // Debug-only trace of the shown ad and the waiting ad, with vendor and CPM.
        if (!Logger.isDebug()) {
            return;
        }

        if (currentAd != null) {
            Logger.debug(getClass().getName(), String.format("Showing ad : (vendor = %s, CPM = %f)", currentAd.ad.getVendor().name, currentAd.ad.getCpm()));
        } else {
            Logger.debug(getClass().getName(), "Showing ad : ");
        }

        if (pendingAd != null) {
            Logger.debug(getClass().getName(), String.format("toShow ad : (vendor = %s, CPM = %f)", pendingAd.getVendor().name, pendingAd.getCpm()));
        } else {
            Logger.debug(getClass().getName(), "toShow ad : ");
        }
    }

    private void restartRefresh() {
        // Preloads one ad into the pool and re-arms the auto-switch timer; both steps do nothing
        // when their mode bit or config is off.
        refreshLoad();
        scheduleAutoSwitch();
    }

    private void releaseCache() {
        // Cancels this placement's pending theme downloads on the worker handler rather than the
        // calling thread.
        ThreadHandlers.getInstance().workHandler.post(new CancelDownloadTask(NativeAdThemeManager.getInstance(), placementId));
    }

    final void resetSwitching() {
        // Ends a switch attempt; PostShowTask calls it after a successful switch, and
        // showPendingAd calls it on each early exit.
        switchInProgress = false;
        restartRefresh();
    }

    private boolean isPreemptEnabled() {
        if (adConfig == null) {
            return false;
        }
        // Preemption needs both a config and an auto-switch config whose showPreemptionConfig is
        // enabled.
        ExpressAdConfig.ExpressAutoSwitchConfig conf = (ExpressAdConfig.ExpressAutoSwitchConfig) adConfig.autoSwitchConfig;
        return conf != null && conf.showPreemptionConfig.enabled;
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        VisibilityTracker tracker = this.visibilityMonitor;
        // The visibility state is re-read on attach, because it may have changed while the view
        // was detached. The view is made with the application context, so its activity is known
        // only now, from the window it is attached to.
        tracker.activity = VisibilityTracker.findActivity(tracker.view);
        tracker.visibleState = VisibilityTracker.checkVisible(tracker.view, tracker.activity) ? 1 : 0;
        // The pre-draw listener removed at detach is added again while visibility is tracked.
        if (tracker.attached) {
            tracker.view.getViewTreeObserver().removeOnPreDrawListener(tracker.preDrawListener);
            tracker.view.getViewTreeObserver().addOnPreDrawListener(tracker.preDrawListener);
        }
    }

    /**
     * Removes the pre-draw listener while the view is off-window; onAttachedToWindow adds it back
     * when visibility is being tracked.
     */
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        VisibilityTracker tracker = this.visibilityMonitor;
        tracker.view.getViewTreeObserver().removeOnPreDrawListener(tracker.preDrawListener);
    }

    /**
     * 预加载广告
     *
     * @param listener 监听器
     */
    public final void prepareAd(PrepareCallback listener) {
        // The trace is closed in finally, so it also ends on the destroyed early return. A new
        // listener replaces one that has not yet been told its result.
        String trace = FirebaseTraceManager.startTrace("prepareAd");
        try {
            if (destroyed) {
                return;
            }
            prepareCallback = listener;
            switchAd(RefreshSource.App, SwitchReason.None);
        } finally {
            FirebaseTraceManager.endTrace(trace);
        }
    }

    /**
     * 启动定时刷新之后进行预加载，准备的是下一次展示的广告内容
     */
    private void refreshLoad() {
        // Preloads one ad into the placement pool, but only when auto switching is on; it prepares
        // the next ad rather than showing it.
        if (autoSwitchMode != 0) {
            ExpressAdManager.preload(1, placementId);
        }
    }

    private void scheduleAutoSwitch() {
        // Needs refresh enabled in the config and bit 1 of autoSwitchMode. restartRefresh, reached
        // through resetSwitching or a refused refreshAd, calls this again and replaces the timer.
        if (adConfig == null || !adConfig.autoRefreshConfig.enabled) {
            return;
        }
        if ((autoSwitchMode & 1) == 0) {
            return;
        }

        cancelAutoSwitch();

        refreshTimer = new DelayTimer();
        refreshTimer.schedule(new Runnable() {
            @Override
            public void run() {
                // The mode may have changed since the timer was armed, so bit 1 is checked again
                // when it fires.
                if ((autoSwitchMode & 1) == 0) {
                    return;
                }
                refreshAd(RefreshSource.Auto, SwitchReason.AutoSwitch);
            }
        }, getRefreshIntervalInMs());
    }

    /**
     * 数秒以后如果当前位置广告 cpm 较小，选择性地替换广告
     */
    @Override
    public final void onInventoryChanged() {
        // lock
        if (loader != null) {
            Logger.debug(getClass().getName(), "is loading ad，so not showPreemption");
            return;
        }
        if (destroyed) {
            Logger.debug(getClass().getName(), "The expressAdView is destroyed, so not showPreemption");
            return;
        }
        if (delayTimer != null) {
            Logger.debug(getClass().getName(), "already delay showPreemption");
            return;
        }

        // The delay is the rest of the current ad's minimum show time. Example: a 10 s minimum
        // with 4 s already shown gives 6000 ms. An ad not yet stamped waits the full minimum, and
        // no ad, or one already shown long enough, means no delay.
        int delayMs = 0;
        if (currentAd != null && !currentAd.isShownLongEnough()) {
            delayMs = (int) (currentAd.ad.getVendor().getMinShowSeconds() * 1000 - (System.currentTimeMillis() - currentAd.shownAtMs));
            if (currentAd.shownAtMs == -1) {
                delayMs = currentAd.ad.getVendor().getMinShowSeconds() * 1000;
            }
        }
        Logger.debug(getClass().getName(), "delay " + delayMs + "ms to preemptShow");
        delayTimer = new DelayTimer();
        delayTimer.schedule(new Runnable() {
            @Override
            public void run() {
                // The config may have changed during the delay, so preemption is checked again
                // when the timer fires.
                if (!isPreemptEnabled()) {
                    Logger.debug(getClass().getName(), "ShowPreemptionConfig is not enabled");
                    return;
                }

                Logger.debug(getClass().getName(), "try showPreemption");
                // The field is cleared before the remaining checks, so later inventory changes can
                // schedule another attempt.
                delayTimer = null;
                if (loader != null) {
                    return;
                }
                // A hidden or recently switched view is not interrupted by preemption.
                if (!shouldSwitch(SwitchReason.AutoSwitch)) {
                    return;
                }

                // 尝试showPreemption
                if (isCachedCpmHighEnough()) {
                    // 尝试从缓存里取广告
                    AdPlacementController controller = ExpressAdManager.getInstance().getController(getContext(), placementId);
                    List<Ad> ads = (controller == null) ? null : controller.fetchAd(1, false, placementId);
                    if (ads == null || ads.isEmpty()) {
                        return;
                    }

                    // The pooled ad is converted with the controller's own config before its real
                    // CPM is compared.
                    Ad toShow = AdLoader.toExpressAd(ads.get(0), (ExpressAdConfig) controller.config);

                    Logger.debug(getClass().getName(), "Fetch Ad from controller and try showPreemption");
                    // The CPM check is repeated on the fetched ad, since the cached top value was
                    // only an estimate of what fetchAd would return.
                    if (canPreempt(toShow.getCpm())) {
                        Logger.debug(getClass().getName(), "Do showPreemption");
                        if (pendingAd != null) {
                            if (pendingAd.isExpired()) {
                                // release 完就不需要再操作。
                                pendingAd.release();
                            } else {
                                // A still-valid waiting ad is put back in the pool rather than
                                // lost, because the preempting ad takes its place.
                                controller.addPreloadedAds(Collections.singletonList(pendingAd));
                            }
                        }
                        pendingAd = toShow;
                        logAdState();
                        showPendingAd(SwitchReason.AutoSwitch);
                    } else {
                        // 放回cache
                        Logger.debug(getClass().getName(), "Put ad back into pool");
                        // The whole fetched list goes back to the pool when the ad cannot beat the
                        // current one.
                        controller.addPreloadedAds(ads);
                    }
                }
            }
        }, delayMs);
    }

    /**
     * 自定义ExpressAdView的显示样式
     */
    public final void setCustomLayout(ContainerView.CustomLayout customLayout) {
        // Stored as the fallback for every native vendor. It only affects containers built later,
        // since binders that already have a containerView keep it.
        customLayouts.put("default", customLayout);
    }

    private String uiAssetsPath;

    /**
     * 使用自定义的UI模板
     *
     * @param path 模板绝对路径
     * @deprecated 自定义模板已被废弃。
     */
    @Deprecated
    public final void setCustomUiAssetsPath(String path) {
        // The loader's resolved path is stored, and a non-empty one has its theme preloaded on the
        // worker handler.
        uiAssetsPath = new UiAssetsLoader(path).load(getContext());

        // 提前加载模板
        NativeAdThemeManager themeManager = NativeAdThemeManager.getInstance();
        String assetsPath = uiAssetsPath;
        if (!TextUtils.isEmpty(assetsPath)) {
            ThreadHandlers.getInstance().workHandler.post(new ThemeLoadTask(themeManager, assetsPath));
        }
    }

    @Override
    public final void setGravity(int gravity) {
        super.setGravity(gravity);
        this.gravity = gravity;
    }

    /**
     * 设置默认View.
     * 从而在AcbExpressAd未展示时展示自定义View, 而不是不展示view, 同时优化从上一个广告view到现在广告view的切换动画
     *
     * @param defaultView 默认View
     */
    public final void setDefaultView(View defaultView) {
        // Always stored, but only added to the layout before the first switch.
        this.defaultView = defaultView;
        if (!switched) {
            defaultView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(this.defaultView);
        }
    }

    public final void setExpressAdViewListener(ExpressAdViewListener l) {
        listener = l;
    }

    /**
     * Pairs a shown ad with the container holding its view. shownAtMs of -1 means the show time is
     * not stamped yet; viewed is set by ExpressAdShownCallback.
     */
    public final class ShownAd {
        public Ad ad;
        public View view;
        long shownAtMs;
        boolean viewed = false;

        private ShownAd(Ad ad, View view) {
            this.ad = ad;
            this.view = view;
            shownAtMs = -1L;
        }

        /**
         * Unstamped ads never count. Viewed ads count at once; otherwise the vendor's minimum must
         * pass. Example: a 5 s minimum shown 3 s ago and not viewed gives false.
         */
        final boolean isShownLongEnough() {
            if (shownAtMs == -1) {
                return false;
            }
            return viewed || System.currentTimeMillis() - shownAtMs >= ad.getVendor().getMinShowSeconds() * 1000;
        }
    }

    /**
     * Priorities for merging requests. isHigherThan is strict, so equal reasons never replace each
     * other; InitiativeSwitch, the highest, is the only reason that passes a hidden or mode-0
     * view.
     */
    enum SwitchReason {
        None(0),
        AutoSwitch(1),
        VisibilityChange(2),
        InitiativeSwitch(3);

        private int priority;

        SwitchReason(int priority) {
            this.priority = priority;
        }

        final boolean isHigherThan(SwitchReason other) {
            return this.priority > other.priority;
        }
    }

    /**
     * App, used by prepareAd, ranks highest and is the source that cancelLoad(false) will not
     * interrupt.
     */
    enum RefreshSource {
        None(0),
        Auto(1),
        App(2);

        private int priority;

        RefreshSource(int priority) {
            this.priority = priority;
        }

        final boolean isHigherThan(RefreshSource other) {
            return this.priority > other.priority;
        }
    }

    /**
     * onShow is called by PostShowTask after a switch animation, and onHide by
     * ExpressAdShownCallback.
     */
    public interface ExpressAdViewListener {

        /**
         * 广告展示给用户时触发
         */
        void onShow();

        void onHide();
    }

    /**
     * 预加载广告的回调接口
     */
    public interface PrepareCallback {
        /**
         * Called once per prepare from runnablePostShow, based only on whether an ad is waiting.
         */
        void onPrepared();

        void onPrepareFailed();
    }
}

/*
 * Runs one load request for a placement and reports to an AdLoadListener on a Handler created by
 * load. load registers with LoadManager and serves whatever the controller already holds through
 * fetchAd. If that falls short, it asks the controller to requestLoad and, when standby is
 * enabled, starts a timer that tops up from the standby pool. Later batches pass through
 * deliverAds, which can drop duplicates, posts each batch to the listener and lowers remaining.
 * When remaining reaches zero, postFailure(null) ends the request through onFailed with a null
 * error, and releaseLoader sets released, which makes every runnable still queued do nothing.
 */
package net.vallara.ads.config;

import android.content.Context;
import android.os.Handler;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.analytics.AnalyticsUtils;
import net.vallara.ads.base.analytics.FirebaseTraceManager;
import net.vallara.ads.common.task.DelayTimer;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.standby.StandbyManager;
import net.vallara.manager.LoadManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives one load request for a placement: serves ads from the controller's preloaded pool first,
 * then delivers later arrivals and standby fallbacks until the requested count is met, a failure
 * is reported or the loader is released.
 */
public abstract class AdLoader {
    /**
     * Only releaseLoader reads this field; every other path goes through getController().
     */
    protected AdPlacementController controller;
    protected AdLoadListener listener;

    /**
     * Duplicates taken from the controller's own pool are parked here and handed back to that
     * controller in onFailed.
     */
    private CopyOnWriteArrayList<Ad> deferredAds;
    /**
     * Duplicates taken from the standby pool are parked here and handed back to the standby
     * controller in onFailed.
     */
    private CopyOnWriteArrayList<Ad> replacedAds;
    /**
     * Created on the first load with new Handler(), so it posts to the looper of the thread that
     * called load; that thread must have a Looper.
     */
    Handler handler;
    /**
     * The value -1 means no timing is running. Each success or failure event resets it, so a later
     * event logs "invalid_time".
     */
    long startTimeMillis = -1;

    /**
     * The number of ads still owed to the listener: set in load, lowered by deliverAds, and read
     * by loadMore and the standby runnables.
     */
    int remaining;
    protected int requested;

    /**
     * When positive, load posts error 4 after this many milliseconds; shouldFallBack rejects code
     * 4, so it goes straight to onFailed.
     */
    private int delayMillis = 0;

    protected Context context;
    protected String placementName;
    protected boolean loading;
    protected boolean released;

    /**
     * Kept in a field so that releaseLoader can cancel the standby timer.
     */
    private DelayTimer timeoutTimer = null;

    protected abstract AdPlacementController getController();

    public interface AdLoadListener {
        void onAdsLoaded(List<Ad> ads);

        void onLoadFailed(AcbError error);
    }

    public AdLoader(String placementName) {
        context = AppContext.getContext();
        this.placementName = placementName;
    }

    /**
     * Returns what is still owed after this batch. Even an empty or null batch ends the request
     * when remaining is already zero or below.
     */
    private int deliverAds(List<Ad> ads, final boolean fromStandBy) {
        if (ads != null && ads.size() != 0) {
            // Deduplication runs only when the controller's config turns on loaderDeDuplicate;
            // with no controller, every ad is passed through as it is.
            if (getController() != null ? getController().config.loaderDeDuplicate : false) {
                if (cachedAds == null) {
                    cachedAds = new CopyOnWriteArrayList<>();
                }
                if (deferredAds == null) {
                    deferredAds = new CopyOnWriteArrayList<>();
                }
                if (replacedAds == null) {
                    replacedAds = new CopyOnWriteArrayList<>();
                }
                Iterator<Ad> adIterator = ads.iterator();
                while (adIterator.hasNext()) {
                    Ad ad = adIterator.next();
                    CopyOnWriteArrayList<Ad> targetList;
                    // cachedAds holds every ad this loader has let through. For example, with ads
                    // [A, B] and A already cached, A is removed from the caller's list and parked,
                    // and B is cached and delivered. The list passed in must therefore support
                    // Iterator.remove.
                    if (NetworkUtils.containsAd(cachedAds, ad)) {
                        adIterator.remove();
                        targetList = fromStandBy ? replacedAds : deferredAds;
                        if (Logger.isDebugging()) {
                            Logger.log("Duplicate ad {" + ad.getAdinfo() + "}");
                        }
                    } else {
                        targetList = cachedAds;
                    }
                    targetList.add(ad);
                }
            }

            if (ads.size() != 0) {
                // The runnable checks released and listener again, because the loader may be
                // released between posting and running; any ads not delivered are released, not
                // dropped.
                if (!released && handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            if (listener != null && !released) {
                                listener.onAdsLoaded(ads);
                            } else {
                                releaseAds(ads);
                            }
                        }
                    });
                } else {
                    releaseAds(ads);
                }

                // Elapsed time is measured from the load start. Resetting afterwards means only
                // the first success event carries a real time.
                String elapsedTime = startTimeMillis == -1 ? "invalid_time" : AnalyticsUtils.formatShortElapsedTime(System.currentTimeMillis() - startTimeMillis);
                Map<String, String> eventParams = new HashMap();
                eventParams.put("placement_name", placementName);
                eventParams.put("elapsed_time", elapsedTime);
                AnalyticsUtils.logEventRepeated("ad_load_success", eventParams, ads.size());
                startTimeMillis = -1;

                // Only ads that survived deduplication count against the request. For example,
                // requested 5 with 2 preloaded leaves 3, and a batch of 3 brings it to 0.
                remaining -= ads.size();
            }
        }
        // A null error is the completion signal: shouldFallBack(null) is false, so it reaches
        // onFailed(null) on the loader's handler.
        if (remaining <= 0) {
            postFailure(null);
        }
        return remaining;
    }

    /**
     * Releases each ad and empties the list in place, so the caller's list is empty afterwards.
     */
    static void releaseAds(List<Ad> ads) {
        if (ads != null) {
            Iterator<Ad> adIterator = ads.iterator();
            while (adIterator.hasNext()) {
                adIterator.next().release();
                adIterator.remove();
            }
        }
    }

    // Only errors other than codes 1, 2 and 4 fall back to the standby pool, if one exists.
    private static boolean shouldFallBack(final AcbError error) {
        return null != error
                && (2 != error.code) && (4 != error.code) && (1 != error.code)
                && null != StandbyManager.getInstance().getStandbyController();
    }

    /**
     * A loader serves one request at a time. A call made while loading, or one that LoadManager
     * refuses, returns without calling the listener.
     */
    public final void load(int count, final AdLoadListener adLoadListener) {
        // The trace is ended in the finally block, so every early return closes it too.
        final String traceType = FirebaseTraceManager.startTrace("load");
        try {
            if (loading) {
                return;
            }

            if (!LoadManager.getInstance().startLoad(this, count, adLoadListener)) {
                return;
            }

            loading = true;
            Map<String, String> eventParams = new HashMap();
            eventParams.put("placement_name", placementName);
            AnalyticsUtils.logEventRepeated("ad_load", eventParams, count);

            startTimeMillis = System.currentTimeMillis();
            requested = count;
            listener = adLoadListener;

            if (handler == null) {
                handler = new Handler();
            }
            if (delayMillis > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postFailure(AdErrors.create(4));
                    }
                }, delayMillis);
            }

            boolean noController = getController() == null;
            // A missing controller reports error 2 and a non-positive count reports error 1, both
            // posted so the listener is called asynchronously rather than inside load.
            if (noController || count <= 0) {
                // The flag is copied to a final local so that the anonymous Runnable can read it.
                final boolean missing = noController;
                handler.post(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            postFailure(AdErrors.create(missing ? 2 : 1));
                        }
                    }
                });
                return;
            }

            // In debug builds a null listener throws AssertionError. Otherwise error 1 goes to
            // onFailed, which only releases the loader because no listener is present.
            if (listener == null) {
                if (Logger.isDebugging()) {
                    Logger.debug("AcdAd-Test", "listener is null");
                    throw new AssertionError("listener is null");
                }
                postFailure(AdErrors.create(1));
                return;
            }

            // Ads already preloaded are served at once; the rest are requested from the controller
            // below.
            final List<Ad> ads = getController().fetchAd(count, true, placementName);
            // Preloaded ads are sent straight to the listener, not through deliverAds, so they are
            // not added to cachedAds. If they cover the whole count, the request completes here.
            if (ads.size() != 0) {
                handler.post(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onAdsLoaded(ads);

                            String elapsedTime = startTimeMillis == -1 ? "invalid_time" : AnalyticsUtils.formatShortElapsedTime(System.currentTimeMillis() - startTimeMillis);
                            Map<String, String> eventParams = new HashMap();
                            eventParams.put("placement_name", placementName);
                            eventParams.put("elapsed_time", elapsedTime);
                            AnalyticsUtils.logEventRepeated("ad_load_success", eventParams, ads.size());
                            startTimeMillis = -1;

                            if (ads.size() == count) {
                                postFailure(null);
                            }
                        }
                    }
                });
            }

            // Computed at once, before the posted runnable runs. For example, count 5 with 2
            // preloaded gives 3, and the controller is then asked for more.
            remaining = count - ads.size();
            if (remaining > 0) {
                getController().requestLoad(this);
            }

            // With standby enabled, a timer fills any shortfall from the standby pool after the
            // configured delay, on the controller's handler.
            if (getController().config.standby.enable && null != StandbyManager.getInstance().getStandbyController()) {
                // The standby runnable checks released and remaining when it fires, since earlier
                // deliveries may already have met the request.
                timeoutTimer = new DelayTimer();
                DelayTimer timer = timeoutTimer;
                Runnable runnable = new Runnable() {
                    public final void run() {
                        if (!released && remaining > 0) {
                            List<Ad> ads = StandbyManager.getInstance().getStandbyController().fetchAd(remaining, false, placementName);
                            deliverAds(ads, true);
                        }
                    }
                };
                // The timer runs on the controller's handler, not this loader's, so
                // removeCallbacksAndMessages in releaseLoader cannot clear it; it is cancelled
                // through timeoutTimer.
                timer.schedule(getController().config.standby.loadWaitTimeInMillisecond, getController().getHandler(), runnable);
            }
        } finally {
            FirebaseTraceManager.endTrace(traceType);
        }
    }

    /**
     * When standby is enabled and the error qualifies, the standby pool is tried first on the
     * controller's handler, and the error is reported only if a shortfall remains. Otherwise
     * onFailed runs on the loader's handler.
     */
    final void postFailure(final AcbError error) {
        Handler fallbackHandler;
        Runnable fallbackRunner;

        if (null != getController() && getController().config.standby.enable && shouldFallBack(error)) {
            fallbackHandler = this.getController().getHandler();
            fallbackRunner = new Runnable() {
                public final void run() {
                    if (!released && remaining > 0) {
                        List<Ad> ads = StandbyManager.getInstance().getStandbyController().fetchAd(remaining, false, placementName);
                        // A positive return means the request is still short. For example, with
                        // remaining 3 and 1 standby ad, 2 is returned and the original error is
                        // reported; with 3 standby ads, deliverAds itself posts completion.
                        if (deliverAds(ads, true) > 0) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    if (!released) {
                                        onFailed(error);
                                    }
                                }
                            });
                        }
                    }
                }
            };
        } else {
            fallbackHandler = this.handler;
            fallbackRunner = new Runnable() {
                public final void run() {
                    if (!released) {
                        onFailed(error);
                    }
                }
            };
        }

        fallbackHandler.post(fallbackRunner);
    }

    /**
     * Pulls up to remaining ads from the controller's pool and delivers them. It returns what is
     * still owed, or 0 once released.
     */
    protected final synchronized int loadMore() {
        return !released ? deliverAds(getController().fetchAd(remaining, true, placementName), false) : 0;
    }

    /**
     * This is the one terminal path for both completion (null error) and failure. Parked
     * duplicates go back to their pools before the listener hears, only non-null errors are
     * logged, and the loader is released even when no listener is set.
     */
    protected final void onFailed(AcbError error) {
        if (!released) {
            if (listener != null) {
                if (cachedAds != null) {
                    cachedAds.clear();
                }

                if (deferredAds != null && deferredAds.size() > 0) {
                    getController().addPreloadedAds(deferredAds);
                    deferredAds.clear();
                }
                if (replacedAds != null && replacedAds.size() > 0 && StandbyManager.getInstance().getStandbyController() != null) {
                    StandbyManager.getInstance().getStandbyController().addPreloadedAds(replacedAds);
                    replacedAds.clear();
                }
                listener.onLoadFailed(error);

                if (null != error) {
                    String elapsedTime = startTimeMillis == -1 ? "invalid_time" : AnalyticsUtils.formatShortElapsedTime(System.currentTimeMillis() - startTimeMillis);
                    Map<String, String> eventParams = new HashMap();
                    // Logs the requested count and the placement name, or the remaining count and
                    // the config's placementId when a controller config exists.
                    int count = requested;
                    String name = placementName;
                    if (getController() != null && getController().config != null) {
                        count = remaining;
                        name = getController().config.placementId;
                    }
                    eventParams.put("placement_name", name);
                    eventParams.put("reason", AdErrors.describe(error));
                    eventParams.put("elapsed_time", elapsedTime);
                    AnalyticsUtils.logEventRepeated("ad_load_failed", eventParams, count);
                    startTimeMillis = -1;
                }
            }
            releaseLoader();
        }
    }

    private CopyOnWriteArrayList<Ad> cachedAds;

    /**
     * Cancels the standby timer, drops the listener, marks the loader released, tells the
     * controller to drop its request and clears the loader handler's queue. Running it twice
     * repeats the same steps without harm.
     */
    private void releaseLoader() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        listener = null;
        released = true;
        if (controller != null) {
            controller.cancelLoadRequest(this);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Logs a cancel only if not yet released; releaseLoader is safe to call again.
     */
    public final void cancel() {
        // Logs the count still owed, or the requested count when no controller config is
        // available.
        if (!released) {
            Map<String, String> eventParams = new HashMap();
            int count = requested;
            String name = placementName;
            if (getController() != null && getController().config != null) {
                count = remaining;
                name = getController().config.placementId;
            }
            eventParams.put("placement_name", name);
            AnalyticsUtils.logEventRepeated("ad_load_cancel", eventParams, count);
        }
        releaseLoader();
        // Unlike the path through onFailed, a cancel also removes the loader from LoadManager.
        LoadManager.getInstance().removeLoader(this);
    }
}

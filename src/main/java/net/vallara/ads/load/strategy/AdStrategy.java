/*
 * Drives an ad-loading run for one placement as a sequence of task groups, each held by a
 * TaskDispatcher and started in order by runGroup once the previous group reports finished. start
 * resets the per-run state and begins a round, either at once or after a delay. A subclass fills
 * the groups in loadFromVendors, receives each vendor result through onLoadResult and decides in
 * onRoundFinished what follows a round. Bidding vendors first run a BidderTask, and the adapter it
 * yields is placed by price, as a LoadTask, into a later group. A run ends in onLoadFinished,
 * which logs analytics and calls the listener, while stop and cancelPending abort queued work.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.BaseAdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.base.BiddingAdapter;
import net.vallara.ads.base.VendorUtils;
import net.vallara.ads.base.analytics.AnalyticsUtils;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.task.DelayTimer;
import net.vallara.ads.common.task.TaskWrapper;
import net.vallara.error.AcbError;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.config.PlacementConfig.PoolConfig;
import net.vallara.ads.config.PlacementConfig.PoolItem;

public abstract class AdStrategy {

    /**
     * Receives the outcome of a run: onSuccess through notifySuccess, and onFailure from
     * onLoadFinished at the end of every run.
     */
    public interface StrategyListener {

        void onSuccess(AdStrategy strategy, List<Ad> ads);

        void onFailure(AdStrategy strategy, AcbError error);
    }

    /**
     * Values held in state: RUNNING from start until the run ends and IDLE before and after it,
     * while FINISHED makes start return without doing anything.
     */
    public static final class State {
        public static final int STATE_RUNNING = 1;
        public static final int STATE_IDLE = 2;
        public static final int STATE_FINISHED = 3;
        private static final int[] STATES = {STATE_RUNNING, STATE_IDLE, STATE_FINISHED};

        protected State() {
        }
    }

    /**
     * Optional; notifySuccess and onLoadFinished skip the call when it is null.
     */
    public StrategyListener listener;

    protected String strategyType;
    protected PlacementConfig placement;
    protected PoolConfig config;

    protected List<PoolItem> groups;
    /**
     * One dispatcher per group, run in list order; insertBidder may append more during a round,
     * and runGroup re-reads the size so those run too.
     */
    protected List<TaskDispatcher> dispatchers;
    /**
     * Pending delayed start of a round; start and stop cancel it, and scheduleRound expects it to
     * be null.
     */
    protected DelayTimer roundTimer;
    /**
     * Wall-clock start of the run in milliseconds, or -1 when no run is being reported;
     * onLoadFinished logs analytics only when it is set, then resets it so each run is reported
     * once.
     */
    protected long startTime = -1;

    protected int roundCount;
    /**
     * A vendor whose cpm is not above this value gets no task in addTasksToGroup; a negative
     * value, as startDefault passes, also makes start begin the first round without delay.
     */
    protected float minCpm;
    /**
     * Set by notifySuccess; decides whether onLoadFinished logs strategy_success or
     * strategy_failed.
     */
    protected boolean loaded = false;
    /**
     * Latest error seen from any task; finishLoad hands it to onLoadFinished when the run was
     * stopped.
     */
    protected AcbError lastError;
    protected int state;
    /**
     * True when no run is active or stop was called; then startRound refuses to run and finishLoad
     * ends the run instead of calling onRoundFinished.
     */
    protected boolean stopped;
    protected Context context;

    String logTag = "AcbAdStrategy";

    /**
     * Timeout for the group at groupIdx, or -1 when the index lies outside groups, as for a
     * dispatcher appended by insertBidder; TaskDispatcher.start sets no timer for -1.
     */
    protected long getGroupTimeout(int groupIdx) {
        if (groupIdx < groups.size() && groupIdx >= 0) {
            return groups.get(groupIdx).loadTimeoutInMillisecond;
        }
        return -1;
    }

    /**
     * The new strategy is idle and stopped; start reads placement, so setPlacement must be called
     * before it.
     */
    protected AdStrategy(PoolConfig config, String logTag) { // AdStrategy config is set to poolconfig
        this.logTag = logTag;
        context = AppContext.getContext();
        this.config = config;

        state = State.STATE_IDLE;
        stopped = true;
    }

    /**
     * Cancels every dispatcher that still has queued tasks, and logs a single strategy_cancel
     * event for the head task of the first such dispatcher whose head is a LoadTask or BidderTask.
     * The state turns IDLE only when no dispatcher reports running tasks after the cancels; with
     * no dispatchers at all it turns IDLE at once.
     */
    public void cancelPending() {
        Logger.info(logTag, "cleanPendingTask");
        if (dispatchers == null) {
            state = State.STATE_IDLE;
            return;
        }
        boolean idle = true;
        boolean first = true;
        for (int i = 0; i < dispatchers.size(); i++) {
            List<TaskWrapper> pendingTasks = dispatchers.get(i).getTasks();
            if (!pendingTasks.isEmpty()) {
                if (first) {
                    AdVendorConfig missedTask = null;
                    TaskWrapper firstTask = pendingTasks.get(0);
                    if (firstTask instanceof LoadTask) {
                        missedTask = ((LoadTask) firstTask).vendor;
                    }
                    if (firstTask instanceof BidderTask) {
                        missedTask = ((BidderTask) firstTask).vendor;
                    }
                    if (missedTask != null) {
                        Map<String, String> params = AnalyticsUtils.buildPlacementParams(missedTask);
                        AnalyticsUtils.logEventRepeated("strategy_cancel", params, missedTask.repeatCount);
                        first = false;
                    }
                }
                dispatchers.get(i).cancel();
            }
            if (dispatchers.get(i).getRunningCount() != 0) {
                idle = false;
            }
        }
        if (idle) {
            state = State.STATE_IDLE;
        }
    }

    public final void startDefault() {
        start(-1.0f);
    }

    /**
     * Ignored once FINISHED. From IDLE it resets the run state, logs strategy_start and begins
     * round one: at once when minCpm is negative, otherwise through scheduleRound with
     * getRoundDelay, which is 0 here and so also starts at once. While a run is active it only
     * replaces minCpm, which affects tasks added later by addTasksToGroup.
     */
    public final void start(float minCpm) {
        if (state == State.STATE_FINISHED) {
            return;
        }
        if (isIdle()) {
            state = State.STATE_RUNNING;

            Map<String, String> params = new HashMap<>();
            params.put("placement_name", placement.placementId);
            params.put("strategy_type", strategyType);
            AnalyticsUtils.logEventRepeated("strategy_start", params, 1);

            // A delayed round left from an earlier run is dropped before the new run begins.
            if (roundTimer != null) {
                roundTimer.cancel();
                roundTimer = null;
            }
            startTime = System.currentTimeMillis();
            loaded = false;
            this.minCpm = minCpm;
            this.lastError = null;
            roundCount = 0;
            stopped = false;
            if (this.minCpm < 0) {
                startRound();
            } else {
                long delayTime = getRoundDelay();
                scheduleRound(delayTime);
            }
        } else {
            this.minCpm = minCpm;
        }
    }

    /**
     * Cancels queued tasks and marks the run stopped, so the next finishLoad ends the run through
     * onLoadFinished rather than leading to another round; a pending delayed round is cancelled
     * too.
     */
    public final void stop() {
        Logger.info(logTag, "stopLoad");
        cancelPending();
        stopped = true;
        if (roundTimer != null) {
            roundTimer.cancel();
            roundTimer = null;
        }
    }

    public final int getState() {
        return state;
    }

    protected boolean isIdle() {
        return state == State.STATE_IDLE;
    }

    /**
     * Delay in milliseconds before the first round when start gets a non-negative minCpm;
     * subclasses may override it.
     */
    protected long getRoundDelay() {
        return 0;
    }

    protected abstract boolean loadFromVendors();

    /**
     * Runs one round: counts it, lets the subclass queue tasks, then starts group 0. If the run
     * was stopped it ends with error code 0, failing first in debug builds; if loadFromVendors
     * queues nothing it goes IDLE and reports error code 3.
     */
    protected final void startRound() {
        if (stopped) {
            if (Logger.isDebug()) {
                throw new AssertionError("should not be stopped");
            }
            AcbError loadError = AdErrors.create(0, "StopLoad has been called");
            onLoadFinished(loadError);
            return;
        }
        roundCount++;

        Logger.info(logTag, "Start one round : " + roundCount);
        if (!loadFromVendors()) {
            Logger.info(logTag, "No load task started");
            state = State.STATE_IDLE;
            // Posting through a Handler delivers the failure on a later pass of this thread's
            // Looper, so the listener is not called from inside start; the calling thread must
            // have a Looper.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override public void run() {
                    AcbError loadError = AdErrors.create(3);
                    onLoadFinished(loadError);
                }
            }
            );
            return;
        }

        // Requires dispatchers to hold at least one group once loadFromVendors has returned true.
        runGroup(0);
    }

    /**
     * Starts a round after delay milliseconds through a DelayTimer, or directly when delay is 0 or
     * negative; an existing timer is unexpected, failing in debug builds and being cancelled
     * otherwise.
     */
    protected final void scheduleRound(long delay) {
        if (roundTimer != null) {
            if (Logger.isDebug())
                throw new AssertionError("DelayStartRoundTimer should be null in delayStartPreemptionRound");
            roundTimer.cancel();
        }
        if (delay > 0) {
            roundTimer = new DelayTimer();
            roundTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Cleared before startRound so that a later scheduleRound finds no timer.
                    roundTimer = null;
                    startRound();
                }
            }, delay);
        } else {
            startRound();
        }
    }

    /**
     * Starts the dispatcher at index with its group timeout; its finish starts the next group, and
     * after the last one finishLoad. Example with three groups: 0 finishes, 1 runs and finishes, 2
     * runs and finishes, then finishLoad.
     */
    protected final void runGroup(final int index) {
        long groupTimeout = getGroupTimeout(index);
        TaskDispatcher taskDispatcher = dispatchers.get(index);
        taskDispatcher.start(groupTimeout, new TaskDispatcher.FinishListener() {
            @Override public void onFinished() {
                Logger.warn(logTag, "onDispacherFinished   " + index + "   dispatcherList size   " + dispatchers.size());
                // The size is read when the group finishes, so a group appended meanwhile by
                // insertBidder still runs.
                if (index + 1 < dispatchers.size()) {
                    runGroup(index + 1);
                } else {
                    finishLoad();
                }
            }
        });
    }

    /**
     * Ends a pass through all groups: a stopped run finishes with lastError, otherwise the
     * subclass decides in onRoundFinished whether to run again or finish.
     */
    protected final void finishLoad() {
        Logger.info(logTag, "adLoadFinish : " + lastError);
        if (Logger.isDebug()) {
            Logger.info(logTag, "adLoadFinish : " + lastError);
        }
        if (stopped) {
            onLoadFinished(lastError);
        } else {
            onRoundFinished();
        }
    }

    /**
     * Queues tasks for poolItem into the dispatcher at groupIndex: item.count tasks for each
     * vendor whose cpm is above minCpm, a BidderTask for bidding vendors and a LoadTask for the
     * rest, and returns whether anything was queued. Example with minCpm 1.5: a vendor with cpm
     * 2.0 and count 2 adds two tasks, while one with cpm 1.0 and count 3 adds none.
     */
    protected final synchronized boolean addTasksToGroup(final Context context, final int groupIndex, PoolItem poolItem) {
        boolean added = false;
        TaskDispatcher taskDispatcher = dispatchers.get(groupIndex);

        for (AdVendorConfig item : poolItem.ads) {
            for (int i = 0; i < item.count; i++) {
                Logger.verbose("[" + AdStrategy.this.logTag + ":addtask] add vendor whose CPM is greater than  " + AdStrategy.this.minCpm + ": " + item.describe());
                if (item.cpm > AdStrategy.this.minCpm) {
                    TaskWrapper task;
                    if (VendorUtils.isBidding(item.vendor.name)) {
                        BidderTask bidTask = new BidderTask(context, item);
                        bidTask.listener = new BidderTask.BidListener() {
                            @Override
                            public void onResult(BidderTask task, AcbError error, BaseAdAdapter adapter) {
                                // Bid results arriving after stop are dropped.
                                if (stopped) {
                                    return;
                                }
                                // A bid that yielded an adapter becomes a LoadTask in a later
                                // group; a bid without one is only logged.
                                if (adapter != null) {
                                    insertBidder(groupIndex, adapter, createLoadListener());
                                } else {
                                    Logger.info(logTag, "load Ad(" + task.vendor.vendor.name + ") fail : " + error);
                                }

                                if (error != null) {
                                    lastError = error;
                                }
                            }
                        };
                        task = bidTask;
                    } else {
                        LoadTask loadTask = new LoadTask(context, item);
                        loadTask.listener = createLoadListener();
                        task = loadTask;
                    }

                    taskDispatcher.enqueue(task);
                    added = true;
                } else {
                    // Ends only the count loop for this vendor; later vendors in poolItem are
                    // still checked.
                    break;
                }
            }
        }

        return added;
    }

    // Places the bid result into the first later group whose tasks are ordered by price around it.
    protected final void insertBidder(int groupIndex, BaseAdAdapter adapter, LoadTask.LoadListener loadListener) {
        // From the last group the bid result gets a new one-task dispatcher appended at the end,
        // which runGroup reaches next.
        boolean isLastGroup = groupIndex == dispatchers.size() - 1;
        LoadTask bidderTask = new LoadTask(adapter);
        bidderTask.listener = loadListener;
        if (isLastGroup) {
            TaskDispatcher newDispatcher = new TaskDispatcher(1);
            newDispatcher.enqueue(bidderTask);
            dispatchers.add(newDispatcher);
            return;
        }
        // Scans the later groups for the first that accepts the bid: the last group, an empty one,
        // or one whose last queued task is priced at or below the bid price.
        for (int index = groupIndex + 1; index < dispatchers.size(); index++) {
            TaskDispatcher dispatcher = dispatchers.get(index);
            List<TaskWrapper> tasks = dispatcher.getTasks();
            int lastIndex = tasks.size() - 1;
            TaskWrapper lastTask;
            if (lastIndex >= 0) {
                lastTask = tasks.get(lastIndex);
            } else {
                lastTask = null;
            }
            boolean insertHere;
            if (index != dispatchers.size() - 1 && lastTask != null) {
                try {
                    insertHere = ((LoadTask) lastTask).getBidPrice() <= ((BiddingAdapter) adapter).getBidPrice();
                } catch (ClassCastException e) {
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignored) {
                    }
                    if (Logger.isDebug()) {
                        throw new AssertionError("check ad config: the last ID of group #" + index
                                + " is NOT expected to be a bidder ID");
                    }
                    insertHere = false;
                }
            } else {
                insertHere = true;
            }
            if (insertHere) {
                Logger.debug(logTag, "insert into dispatcher index " + index + ", " + tasks.size() + " tasks waiting behind.");
                // The queue is rebuilt: it is cleared and refilled in order from tasks with the
                // bidder inserted.
                dispatcher.pendingTasks.clear();
                // The position is the count of tasks priced above the bid. Example: prices 3.0,
                // 2.0, 1.0 and a bid of 2.5 give position 1 and the order 3.0, 2.5, 2.0, 1.0; a
                // bid of 2.0 also gives 1, ahead of the equal price.
                int insertPosition = 0;
                for (int taskIndex = 0; taskIndex < tasks.size(); taskIndex++) {
                    TaskWrapper task = tasks.get(taskIndex);
                    try {
                        if (((LoadTask) task).getBidPrice() <= ((BiddingAdapter) adapter).getBidPrice()) {
                            break;
                        }
                    } catch (ClassCastException e) {
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable ignored) {
                        }
                        if (Logger.isDebug()) {
                            throw new AssertionError("check ad config: ID #" + taskIndex + " of group #" + index
                                    + " is NOT expected to be a bidder ID");
                        }
                    }
                    insertPosition++;
                }
                tasks.add(insertPosition, bidderTask);
                for (TaskWrapper task : tasks) {
                    dispatcher.enqueue(task);
                }
                return;
            }
        }
    }

    /**
     * Listener for each LoadTask: it logs empty results, sends a Firebase event for the preemption
     * strategy, hands the result to onLoadResult and only then records any error as lastError, so
     * onLoadResult still sees the previous lastError.
     */
    final LoadTask.LoadListener createLoadListener() {
        return new LoadTask.LoadListener() {
            @Override
            public void onLoaded(LoadTask task, List<Ad> ads, AcbError error) {
                if (ads == null || ads.size() == 0) {
                    Logger.info(logTag, "load Ad(" + task.vendor.vendor.name + ") fail : " + error);
                }
                if ("preemption".equals(strategyType)) {
                    FirebaseEventLogger.logEventParam("AcbAdPreemption",
                            "preemptionloadfinish",
                            config.getPlacementId() + "$" + task.vendor.vendor.name);
                }

                onLoadResult(task, ads, error);

                if (error != null) {
                    lastError = error;
                }
            }
        };
    }

    protected abstract void onLoadResult(LoadTask task, List<Ad> ads, AcbError error);

    protected abstract void onRoundFinished();

    /**
     * Sets loaded before calling the listener, so the run is later logged as strategy_success.
     */
    protected final void notifySuccess(List<Ad> ads) {
        loaded = true;
        if (listener != null) {
            listener.onSuccess(this, ads);
        }
    }

    public final void setPlacement(PlacementConfig placement) {
        this.placement = placement;
    }

    /**
     * Ends the run: stopped and IDLE, a strategy_success or strategy_failed event with elapsed
     * time when startTime is set, then listener.onFailure, which is called on every end whether or
     * not notifySuccess ran and may receive a null error.
     */
    protected final void onLoadFinished(AcbError error) {
        Logger.info(logTag, "onAdLoadFinished : " + (error == null ? null : error.message));

        stopped = true;
        state = State.STATE_IDLE;

        if (startTime != -1) {
            Map<String, String> params;
            String eventId;
            if (loaded) {
                eventId = "strategy_success";
                params = new HashMap<>();
                params.put("placement_name", placement.placementId);
                params.put("elapsed_time", AnalyticsUtils.formatShortElapsedTime(System.currentTimeMillis() - startTime));
                params.put("strategy_type", strategyType);
            } else {
                eventId = "strategy_failed";
                params = new HashMap<>();
                params.put("placement_name", placement.placementId);
                params.put("elapsed_time", AnalyticsUtils.formatShortElapsedTime(System.currentTimeMillis() - startTime));
                // A reason is added only for an error with a non-empty message.
                if (error != null && !TextUtils.isEmpty(error.message)) {
                    params.put("reason", AdErrors.describe(error));
                }
                params.put("strategy_type", strategyType);
            }
            AnalyticsUtils.logEventRepeated(eventId, params, 1);
            startTime = -1;
        }

        if (listener != null) {
            listener.onFailure(this, error);
        }
    }
}

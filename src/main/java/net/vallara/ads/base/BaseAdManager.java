package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import net.vallara.error.AcbError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vendor whose SDK holds one ad at a time (rewarded video): adapters queue load requests here
 * by key, the vendor's callbacks come back by key and reach the waiting adapter or the ad being
 * shown.
 */
public abstract class BaseAdManager {

    /** The ad object the adapter makes for each vendor ad. */
    public interface SharedAd {
        void onShow();

        void onShown();

        void onClicked();

        void onClosed();

        void onRewarded();
    }

    /** The adapter asking for ads; always a BaseAdAdapter. */
    public interface AdLoader {
        SharedAd createAd(AdVendorConfig config);
    }

    /**
     * Per key: a FIFO of waiting loaders, at most one loading, the ads handed out and not yet
     * removed, and the ad being shown.
     */
    private static final class KeyState {
        final List<AdLoader> waiting = new ArrayList<>();
        final List<SharedAd> ads = new ArrayList<>();
        AdLoader loading;
        SharedAd showing;
    }

    private final Map<String, KeyState> states = new HashMap<>();
    private volatile boolean initialized;

    /**
     * A state is made on first use of a key and is never removed.
     */
    private synchronized KeyState state(String key) {
        KeyState state = states.get(key);
        if (state == null) {
            state = new KeyState();
            states.put(key, state);
        }
        return state;
    }

    public final void initialize(Application application, Runnable callback) {
        onInitialize(new Handler(Looper.getMainLooper()), callback);
    }

    /** Starts the vendor SDK, ending with postInitSuccess or postInitFailure. */
    protected abstract void onInitialize(Handler handler, Runnable callback);

    /**
     * initialized is set before the callback is posted, so the callback sees isReady true. After a
     * failure it sees false.
     */
    protected final void postInitSuccess(Handler handler, Runnable callback) {
        initialized = true;
        if (callback != null) {
            handler.post(callback);
        }
    }

    protected final void postInitFailure(Handler handler, Runnable callback) {
        initialized = false;
        if (callback != null) {
            handler.post(callback);
        }
    }

    public boolean isReady() {
        return initialized;
    }

    /** Asks the vendor for one ad for this loader. */
    protected abstract void loadAd(AdLoader loader);

    protected abstract void showAd();

    /** Frees the vendor's ad once no ad of this manager is left. */
    protected abstract void releaseAd();

    /** Loads one ad at a time; later requests wait their turn. */
    public final void requestLoad(String key, AdLoader loader) {
        KeyState state = state(key);
        // state() has already taken and released the lock. loadNext runs outside it, so loadAd is
        // not called while holding the lock.
        synchronized (this) {
            state.waiting.add(loader);
            if (state.loading != null) {
                return;
            }
        }
        loadNext(state);
    }

    private void loadNext(KeyState state) {
        AdLoader next;
        synchronized (this) {
            // Checked again under the lock, so at most one loader per key is ever loading.
            if (state.loading != null || state.waiting.isEmpty()) {
                return;
            }
            next = state.waiting.remove(0);
            state.loading = next;
        }
        loadAd(next);
    }

    /**
     * Cancelling the loading loader frees the slot but starts no next load. The next request or
     * vendor callback starts it.
     */
    public final synchronized void cancelLoad(String key, AdLoader loader) {
        KeyState state = state(key);
        state.waiting.remove(loader);
        if (state.loading == loader) {
            state.loading = null;
        }
    }

    /**
     * The vendor's result goes to whichever loader is loading when it arrives. That loader must be
     * a BaseAdAdapter, or the cast throws. The ad stays in ads until removeAd, and then the next
     * waiting loader starts.
     */
    protected final void notifyLoaded(String key) {
        KeyState state = state(key);
        AdLoader loader;
        synchronized (this) {
            loader = state.loading;
            state.loading = null;
        }
        if (loader != null) {
            BaseAdAdapter adapter = (BaseAdAdapter) loader;
            SharedAd ad = loader.createAd(adapter.config);
            synchronized (this) {
                state.ads.add(ad);
            }
            adapter.notifyLoaded(Collections.singletonList((Ad) ad));
        }
        loadNext(state);
    }

    /** The vendor failed: every adapter waiting on this key fails with the error. */
    protected final void notifyLoadFailed(String key, AcbError error) {
        // Unlike success, a failure also fails every waiting loader and starts no next load. The
        // adapters are told outside the lock.
        KeyState state = state(key);
        List<AdLoader> failed = new ArrayList<>();
        synchronized (this) {
            if (state.loading != null) {
                failed.add(state.loading);
                state.loading = null;
            }
            failed.addAll(state.waiting);
            state.waiting.clear();
        }
        for (AdLoader loader : failed) {
            ((BaseAdAdapter) loader).notifyFailed(error);
        }
    }

    public final void requestShow(String key, SharedAd ad) {
        // One ad shows per key. A new request replaces the showing ad, and later callbacks go to
        // the new one.
        state(key).showing = ad;
        showAd();
    }

    protected final void notifyShown(String key) {
        // Callbacks that arrive when no ad is showing are dropped.
        SharedAd ad = state(key).showing;
        if (ad != null) {
            ad.onShown();
        }
    }

    protected final void notifyClicked(String key) {
        SharedAd ad = state(key).showing;
        if (ad != null) {
            ad.onClicked();
        }
    }

    protected final void notifyRewarded(String key) {
        SharedAd ad = state(key).showing;
        if (ad != null) {
            ad.onRewarded();
        }
    }

    protected final void notifyClosed(String key) {
        KeyState state = state(key);
        SharedAd ad = state.showing;
        // showing is cleared before onClosed, so a show requested from inside onClosed is not
        // wiped out.
        state.showing = null;
        if (ad != null) {
            ad.onClosed();
        }
    }

    public final void removeAd(String key, SharedAd ad) {
        KeyState state = state(key);
        boolean empty;
        synchronized (this) {
            state.ads.remove(ad);
            if (state.showing == ad) {
                state.showing = null;
            }
            // The vendor ad is released only when this key has no ad left and nothing loading.
            // Waiting loaders do not count.
            empty = state.ads.isEmpty() && state.loading == null;
        }
        if (empty) {
            releaseAd();
        }
    }
}

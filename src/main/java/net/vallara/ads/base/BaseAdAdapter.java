package net.vallara.ads.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.vallara.ads.common.utils.Logger;
import net.vallara.error.AcbError;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 厂商 adapter：为一个广告 ID 配置加载广告。 The adapter of vendor "X" is
 * net.vallara.ads.adadapter.XAdapter.XAdapter; it reports its result once through listener,
 * either the loaded ads or an error.
 */
public abstract class BaseAdAdapter {

    public interface ResultListener {
        void onResult(List<Ad> ads, AcbError error);
    }

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public final Context context;
    public final AdVendorConfig config;
    public ResultListener listener;
    private boolean finished;

    /**
     * Runs on the main thread and goes through finish, so a timeout that fires after a result or a
     * cancel is dropped.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            notifyFailed(AdErrors.create(4));
        }
    };

    protected BaseAdAdapter(Context context, AdVendorConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Returns null when the vendor has no adapter class, its initSDK refuses, or it cannot be
     * built.
     */
    public static BaseAdAdapter create(Context context, AdVendorConfig config) {
        String name = config.vendor.name + "Adapter";
        try {
            // The adapter class must have a public static initSDK(Context) that returns a boolean,
            // and a public (Context, AdVendorConfig) constructor.
            Class<?> clazz = Class.forName("net.vallara.ads.adadapter." + name + "." + name);
            Method initSDK = clazz.getMethod("initSDK", Context.class);
            // The null receiver is used because initSDK is static. A null return fails on unboxing
            // and ends in the catch, giving null.
            if (!(Boolean) initSDK.invoke(null, context)) {
                return null;
            }
            Constructor<?> constructor = clazz.getConstructor(Context.class, AdVendorConfig.class);
            BaseAdAdapter adapter = (BaseAdAdapter) constructor.newInstance(context, config);
            // Vendor defaults are set before the adapter is returned, so before any load.
            adapter.configure();
            return adapter;
        } catch (Exception e) {
            Logger.warn("BaseAdAdapter", "create adapter " + name + " failed: " + e);
            return null;
        }
    }

    /**
     * Loads once the vendor SDK is ready, else fails with code 22. A load still running after
     * the config's loadTimeoutSeconds fails with code 4.
     */
    public final void load() {
        if (!isReady()) {
            notifyFailed(AdErrors.notInitialized(config.vendor.name));
            return;
        }
        if (config.loadTimeoutSeconds > 0) {
            // The 1000L keeps the product a long: 5 seconds posts the timeout at 5000 ms. Zero or
            // a negative value sets no timer.
            MAIN_HANDLER.postDelayed(timeoutRunnable, config.loadTimeoutSeconds * 1000L);
        }
        // onLoad may report at once. The timer is already posted by then, and finish removes it.
        onLoad();
    }

    public final void cancel() {
        MAIN_HANDLER.removeCallbacks(timeoutRunnable);
        // Marking finished drops any vendor result or timeout that comes later.
        finished = true;
        listener = null;
        onCancel();
    }

    /** Sets the config defaults of this vendor. */
    protected abstract void configure();

    protected abstract void onLoad();

    /** Whether the vendor SDK can load now. */
    protected abstract boolean isReady();

    protected void onCancel() {
    }

    public final void notifyLoaded(List<? extends Ad> ads) {
        // The list is copied, so later changes to the vendor's list do not reach the listener.
        finish(new ArrayList<Ad>(ads), null);
    }

    public final void notifyFailed(AcbError error) {
        finish(null, error);
    }

    /**
     * Of a result, an error and a timeout, only the first reaches the listener. A listener set
     * after that never hears anything. The listener runs while this lock is held.
     */
    private synchronized void finish(List<Ad> ads, AcbError error) {
        if (finished) {
            return;
        }
        finished = true;
        MAIN_HANDLER.removeCallbacks(timeoutRunnable);
        if (listener != null) {
            listener.onResult(ads, error);
        }
    }
}

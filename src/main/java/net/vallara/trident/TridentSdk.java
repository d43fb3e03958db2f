/*
 * Forwards analytics and settings calls to a content provider: each public method packs its
 * arguments into a Bundle and passes them, with a method-name string, to ProviderCaller against a
 * URI built by TridentProvider. initialize() stores the application context, passes a one-time
 * guard, then registers lifecycle callbacks that report only activity start and stop. The setters
 * and logAppEvent read the static appContext without a null check, so initialize() or the
 * constructor must run before them.
 */
package net.vallara.trident;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.ads.common.utils.Logger;
import net.vallara.trident.utils.ProviderCaller;
import net.vallara.trident.inner.TridentProvider;
import net.vallara.trident.inner.InitGuard;

public final class TridentSdk {

    /**
     * Set by the constructor and by initialize(), so either one lets the callbacks and setters
     * reach the provider.
     */
    static Context appContext;

    public TridentSdk(Context context) {
        TridentSdk.appContext = context;
    }

    /**
     * A null application returns at once, leaving appContext unchanged and registering no
     * callbacks.
     */
    public static void initialize(Application application) {
        if (application == null) {
            return;
        }
        // Stored before the guard, so even a repeated initialize() call replaces the context the
        // callbacks and setters use.
        appContext = application;
        // When the guard refuses, the method returns before registering, so a second initialize()
        // call does not add a second set of callbacks and double the start and stop reports.
        if (!InitGuard.tryInitialize(application)) {
            Logger.log("Trident", " already initialize");
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public final void onActivityStarted(Activity activity) {
                // Each activity start makes one provider call with no extra arguments; stop below
                // mirrors it.
                ProviderCaller.callWithExtras(appContext, TridentProvider.getLifecycleUri(appContext), "CALL_ON_ACTIVITY_START", null, null);
            }

            @Override
            public final void onActivityResumed(Activity activity) {
            }

            @Override
            public final void onActivityPaused(Activity activity) {
            }

            @Override
            public final void onActivityStopped(Activity activity) {
                ProviderCaller.callWithExtras(appContext, TridentProvider.getLifecycleUri(appContext), "CALL_ON_ACTIVITY_STOP", null, null);
            }

            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void setCustomerUserId(String customerUserId) {
        Bundle arg = new Bundle();
        arg.putString("EXTRA_KEY_CUSTOMER_USERID_VALUE", customerUserId);
        // The id goes into the Bundle as given, null included.
        ProviderCaller.call(appContext, TridentProvider.getCallUri(appContext), "CALL_SET_CUSTOMER_USERID", arg);
    }

    /**
     * Logs an ad event; nothing is sent unless all ad fields are non-empty.
     */
    public static void logAppEvent(String eventName, String adType, String adVendor, String adPlacementName, String adUnitId, JsonObject totalJson) {
        JsonObject extraJson = new JsonObject();
        // If any of the four ad fields is null or empty (say adUnitId is ""), no call is made;
        // eventName is not checked.
        if (!TextUtils.isEmpty(adType) && !TextUtils.isEmpty(adVendor)
                && !TextUtils.isEmpty(adPlacementName) && !TextUtils.isEmpty(adUnitId)) {
            extraJson.addProperty("ad_type", adType);
            extraJson.addProperty("ad_vendor", adVendor);
            extraJson.addProperty("ad_placement_name", adPlacementName);
            extraJson.addProperty("ad_unit_id", adUnitId);

            Bundle arg = new Bundle();
            arg.putString("EXTRA_KEY_EVENT_NAME", eventName);
            // The meta key is left out when totalJson is null, while the extra JSON is always
            // sent.
            if (totalJson != null) {
                arg.putString("EXTRA_KEY_META_JSON", totalJson.toString());
            }

            arg.putString("EXTRA_KEY_EXTRA_JSON", extraJson.toString());
            ProviderCaller.call(appContext, TridentProvider.getCallUri(appContext), "CALL_LOG_APP_EVENT", arg);
        }
    }

    public static void setGdpr(boolean isUnderGdpr) {
        Bundle arg = new Bundle();
        arg.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", isUnderGdpr);
        ProviderCaller.call(appContext, TridentProvider.getCallUri(appContext), "CALL_SET_GDPR", arg);
    }

}

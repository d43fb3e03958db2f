/*
 * Sets up TridentSdk once, in a lazily created singleton, and forwards a few ad events to it. The
 * constructor initializes the SDK, decides once whether this device is sampled for adapter events,
 * and starts the advertising-ID lookup; logTridentEvent then posts each event to the shared work
 * handler, builds a vendor label, a joined ad id and a meta object with version properties, and
 * passes the mapped event to TridentSdk.logAppEvent.
 */
package net.vallara.ads.base.analytics;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.VendorUtils;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.CommonUtils;
import net.vallara.ads.common.utils.thread.ThreadHandlers;
import net.vallara.ads.common.utils.Logger;
import net.vallara.trident.TridentSdk;

public final class TridentLogManager {
    /**
     * Set once in the constructor; events themselves go through the static TridentSdk methods.
     */
    TridentSdk tridentClient;
    // Whether this device falls into the sample that reports adapter requests.
    boolean samplingHit;

    private TridentLogManager() {
        CommonUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                tridentClient = new TridentSdk(AppContext.getContext());
                float sampling = AcbAdsProvider.getSamplingRate();
                float configSampling = AppConfig.getFloat("app", "trident", "requestSamplingRate");
                Logger.info("tridentsampling", "sampling   " + sampling + "  configSampling  " + configSampling);
                // A configured rate outside 0 to 1 falls back to 0.1.
                if (configSampling < 0.0f || configSampling > 1.0f) {
                    configSampling = 0.1f;
                }
                // The device is sampled when its value is below the configured rate, e.g. 0.05
                // against 0.1 hits and 0.3 does not; the result holds for the life of the
                // singleton.
                samplingHit = sampling < configSampling;
                TridentSdk.initialize(AppContext.getApplication());

                // Runs after TridentSdk.initialize, so the advertising ID is handed to an already
                // initialized SDK.
                CommonUtils.runSafely(new AdvertisingIdTask(TridentLogManager.this), "AcbTridentLogEventManager");
            }
        }, "AcbTridentLogEventManager");
    }

    /**
     * The instance is built when this holder class is first initialized, on the first getInstance
     * call, and class initialization runs only once even under concurrent calls.
     */
    public static final class TridentLogManagerHolder {
        private static final TridentLogManager instance = new TridentLogManager();

        public static TridentLogManager getInstance() {
            return instance;
        }
    }

    /**
     * Runs on the work handler inside runSafely, so the caller returns at once. A non-null meta is
     * the very object that receives the two version properties, so the caller's JsonObject is
     * changed.
     */
    public final void logTridentEvent(final String eventName, final Map<String, String> params, final JsonObject meta) {

        ThreadHandlers.getInstance().workHandler.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.runSafely(new Runnable() {
                    @Override
                    public void run() {
                        String tridentEventName = "";
                        String adType = params.get("adtype");
                        String vendorName = params.get("vendor");
                        Pair<String, String> vendorPair = VendorUtils.getVendorPair(vendorName);
                        // The vendor label is the two parts of the VendorUtils pair joined with
                        // "_".
                        String vendor = vendorPair.first + "_" + vendorPair.second;
                        String placement = params.get("placement_name");
                        String id_0 = params.get("id0");
                        String id_1 = params.get("id1");
                        String id_2 = params.get("id2");

                        StringBuilder sb = new StringBuilder();
                        // id0 always leads and id1 and id2 follow with "_" only when non-empty,
                        // e.g. "x", empty and "z" give "x_z".
                        sb.append(id_0);
                        if (!TextUtils.isEmpty(id_1)) {
                            sb.append("_").append(id_1);
                        }
                        if (!TextUtils.isEmpty(id_2)) {
                            sb.append("_").append(id_2);
                        }

                        String adid = sb.toString();
                        // The adapter version is looked up by the lower-cased vendor name and sent
                        // as "<vendor label>_<version>".
                        String adapterVersion = AppConfig.getAdapterVersion(vendorName.toLowerCase(Locale.ENGLISH));

                        JsonObject json = meta == null ? new JsonObject() : meta;
                        json.addProperty("acbadsversion", AppConfig.getSdkVersion());
                        json.addProperty("adapterversion", vendor + "_" + adapterVersion);
                        boolean logEvent = true;

                        // Only adapter_request, adapter_success and adapter_failed on sampled
                        // devices, ad_click, and ad_show_success (sent as ad_show) reach Trident;
                        // every other name is dropped.
                        switch (eventName) {
                            case "adapter_request":
                            case "adapter_success":
                            case "adapter_failed":
                                if (!samplingHit) {
                                    logEvent = false;
                                } else {
                                    tridentEventName = eventName;
                                    if (Logger.isDebugging()) {
                                        Logger.debug("AcbTridentLogEventManager", "eventName ====>" + eventName + "; placementType" + "====>" + adType + "; vendor" + "====>" + vendor + "; placement" + "====>" + placement + "; adid" + "====>" + adid + "; meta====>" + json);
                                    }
                                }
                                break;
                            case "ad_click":
                                tridentEventName = "ad_click";
                                if (Logger.isDebugging()) {
                                    Logger.debug("AcbTridentLogEventManager", "eventName ====>" + eventName + "; placementType" + "====>" + adType + "; vendor" + "====>" + vendor + "; placement" + "====>" + placement + "; adid" + "====>" + adid + "; meta====>" + json);
                                }
                                break;
                            case "ad_show_success":
                                tridentEventName = "ad_show";
                                if (Logger.isDebugging()) {
                                    Logger.debug("AcbTridentLogEventManager", "eventName ====>" + eventName + "; placementType" + "====>" + adType + "; vendor" + "====>" + vendor + "; placement" + "====>" + placement + "; adid" + "====>" + adid + "; meta====>" + json);
                                }
                                break;
                            default:
                                logEvent = false;
                                break;
                        }
                        if (logEvent) {
                            switch (eventName) {
                                case "adapter_request":
                                    // An adapter request is sent under the Trident name
                                    // "ad_request"; its success and failure under their own names.
                                    TridentSdk.logAppEvent("ad_request", adType, vendor, placement, adid, json);
                                    break;
                                default:
                                    TridentSdk.logAppEvent(tridentEventName, adType, vendor, placement, adid, json);
                                    break;
                            }
                        }
                    }
                }, "AcbTridentLogEventManager");
            }
        });
    }

    /**
     * Passes the flag to TridentSdk.setGdpr inside runSafely.
     */
    public final void setTridentEnabled(final boolean enabled) {
        CommonUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                TridentSdk.setGdpr(enabled);
            }
        }, "AcbTridentLogEventManager");
    }
}

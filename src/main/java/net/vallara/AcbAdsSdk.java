package net.vallara;

import android.app.Application;

import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.MapUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ads library's start: the app hands over its application once, before it activates any
 * placement. The SDK of each vendor the config's placements name is brought up then, through its
 * adapter's initializeSDK(Application, Runnable) where it has one.
 */
public final class AcbAdsSdk {

    public interface InitListener {
    }

    private static final AcbAdsSdk INSTANCE = new AcbAdsSdk();

    /** The Firebase analytics instance events also go to; none in this build, so it stays null. */
    public static Object firebaseAnalytics;

    private AcbAdsSdk() {
    }

    public static AcbAdsSdk getInstance() {
        return INSTANCE;
    }

    public void initialize(Application application, InitListener listener) {
        // Set first: ensureInitialized reads the application from AppContext.
        AppContext.init(application);
        VallaRa.ActivityMonitor.ensureInitialized();
        for (String vendor : getVendors()) {
            String name = vendor + "Adapter";
            try {
                // Adapters are found by name: vendor "Foo" loads
                // net.vallara.ads.adadapter.FooAdapter.FooAdapter, and its static initializeSDK is
                // called with a null callback.
                Class.forName("net.vallara.ads.adadapter." + name + "." + name)
                        .getMethod("initializeSDK", Application.class, Runnable.class).invoke(null, application, null);
            } catch (Exception e) {
                Logger.debug("AcbAdsSdk", name + " has no SDK to bring up: " + e);
            }
        }
    }

    /** The vendors of every placement: {"xxxAds": {placement: {"mixingPool": [{"idsList": [{"vendor"}]}]}}}. */
    @SuppressWarnings("unchecked")
    private static Set<String> getVendors() {
        // A set, so a vendor named by many placements is brought up once.
        Set<String> vendors = new HashSet<>();
        // Values that are not maps are skipped, as are entries without mixingPool, idsList or a
        // string vendor.
        for (Object placements : AppConfig.getMap().values()) {
            if (!(placements instanceof Map)) {
                continue;
            }
            for (Object placement : ((Map<String, Object>) placements).values()) {
                List<Object> pool = placement instanceof Map ? MapUtils.getList((Map<String, Object>) placement, "mixingPool") : null;
                // A missing list is iterated as an empty one.
                for (Object item : pool == null ? new HashSet<>() : pool) {
                    List<Object> ids = item instanceof Map ? MapUtils.getList((Map<String, Object>) item, "idsList") : null;
                    for (Object id : ids == null ? new HashSet<>() : ids) {
                        if (id instanceof Map && ((Map<String, Object>) id).get("vendor") instanceof String) {
                            vendors.add((String) ((Map<String, Object>) id).get("vendor"));
                        }
                    }
                }
            }
        }
        return vendors;
    }
}

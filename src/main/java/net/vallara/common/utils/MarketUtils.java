/*
 * Resolves market names: the default market read from app config, and the original market, which
 * is saved on first read in preferences named after the app's package.
 */
package net.vallara.common.utils;

import com.ihs.app.framework.AppContextHolder;
import net.vallara.ads.base.config.AppConfig;
import net.vallara.ads.common.prefs.SharedPrefsHelper;

public final class MarketUtils {

    public static String getDefaultMarket() {
        return AppConfig.getString("Google", new String[]{"libCommons", "Market", "DefaultMarket"}).trim();
    }

    public static String getOriginalMarket() {
        SharedPrefsHelper prefs = SharedPrefsHelper.getNamed(AppContextHolder.getContext().getPackageName());
        String str = prefs.getString("original_market", null);
        // No stored value yet, so the current default is written; later calls return that stored
        // value rather than re-reading the config.
        if (str == null) {
            prefs.putString("original_market", getDefaultMarket());
            return getDefaultMarket();
        } else {
            return str;
        }
    }
}

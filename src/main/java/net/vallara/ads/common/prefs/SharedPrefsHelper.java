/*
 * Wraps Android SharedPreferences with one lazily created shared helper for the default store,
 * plus a fresh helper for each named store. Each write is applied asynchronously through the
 * single editor that is created with the helper.
 */
package net.vallara.ads.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.CommonUtils;

public class SharedPrefsHelper {
    public final SharedPreferences prefs;
    public final SharedPreferences.Editor editor;

    private static SharedPrefsHelper instance;

    private SharedPrefsHelper(Context c){
        // The default store name joins a fixed prefix with a suffix that CommonUtils derives from
        // the context.
        prefs = c.getSharedPreferences("goldeneye_pre_" + CommonUtils.getPrefsSuffix(c),Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    private SharedPrefsHelper(String name){
        prefs = AppContext.getContext().getSharedPreferences(name,Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static SharedPrefsHelper getInstance() {
        // Double-checked locking creates the shared instance only once; getNamed, by contrast,
        // builds a new helper on every call.
        if(instance == null){
            synchronized (SharedPrefsHelper.class){
                if(instance == null){
                    instance = new SharedPrefsHelper(AppContext.getContext());
                }
            }
        }
        return instance;
    }

    public static SharedPrefsHelper getNamed(String name){
        return new SharedPrefsHelper(name);
    }

    public final void putInt(String key ,int v){
        editor.putInt(key,v).apply();
    }

    public final void putString(String key , String v){
        editor.putString(key,v).apply();
    }

    public final String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Missing keys read as 0, so a stored 0 cannot be told apart from an absent key.
     */
    public final int getInt(String key){
        return prefs.getInt(key,0);
    }
}

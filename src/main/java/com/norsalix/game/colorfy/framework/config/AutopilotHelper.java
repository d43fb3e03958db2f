/*
 * Fetches remote config values by topic and key through the autopilot library and keeps them in an
 * in-memory ValueCache under the key "topic:key", with a CacheScope deciding whether a value may
 * be reused. LifeTime reuses a cached value while the process lives, OneTime always fetches and
 * never stores, and OneDay reuses a value only while its saved day stamp equals the current day
 * count. Both getters ask isCachedValid first; on a miss they fetch, store the value unless the
 * scope is OneTime, and save a day stamp for OneDay. Event logging is static and needs no
 * instance.
 */
package com.norsalix.game.colorfy.framework.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.logging.Logger;

import java.util.concurrent.TimeUnit;

/**
 * AutoPilot Helper
 */

public class AutopilotHelper {
    public enum CacheScope {
        LifeTime,
        OneTime,
        OneDay
    }

    private static AutopilotHelper instance;
    private ValueCache cache = new ValueCache();
    /**
     * Holds only the day stamps used by OneDay; cached values themselves live in memory and are
     * lost on restart.
     */
    private SharedPreferences prefs = AppContextHolder.getContext().getSharedPreferences("ap_cache", Context.MODE_PRIVATE);

    private AutopilotHelper(){
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * check inside the lock stops two threads that both saw null from each building an instance.
     */
    public static AutopilotHelper getInstance(){
        if(instance == null){
            synchronized (AutopilotHelper.class){
                if(instance == null){
                    instance = new AutopilotHelper();
                }
            }
        }
        return instance;
    }

    public static void logAppEvent(String event){
        net.vallara.autopilot.b_2.a(event, null);
        Logger.debug("AutopilotHelper -- logAppEvent -- " + event);
    }

    public static void logAppEvent(String event, double value){
        net.vallara.autopilot.b_2.a(event, value);
        Logger.debug("AutopilotHelper -- logAppEvent -- " + event);
    }

    public static void logEvent(String topic, String event, CacheScope scope){
        // The scope is not used; every scope logs the event the same way.
        net.vallara.autopilot.b_2.a(topic, event, null);
        Logger.debug("AutopilotHelper -- logEvent -- " + topic + " -- " + event);
    }

    private void saveDayStamp(String cacheKey){
        // Whole days since the Unix epoch in UTC: the millisecond count divided by 86,400,000
        // truncates, so 1.5 days of milliseconds gives 1.
        int dayStamp = (int)(System.currentTimeMillis()/ TimeUnit.DAYS.toMillis(1));
        // One stamp per cached OneDay key, so a fetch of one key leaves the day of the others.
        prefs.edit().putInt("key_ap_oneday_test_last_get_time_stamp" + cacheKey, dayStamp).apply();
    }

    /**
     * OneTime is never served from cache, LifeTime is served whenever the key is present, and
     * OneDay only when the key is present and its saved stamp equals today's.
     */
    private boolean isCachedValid(String topic, String key, CacheScope scope){
        switch (scope){
            case LifeTime:
                return cache.contains(topic + ":" + key);
            case OneTime:
                return false;
            case OneDay:
                int currentDayStamp = (int)(System.currentTimeMillis()/ TimeUnit.DAYS.toMillis(1));
                // A key with no saved stamp reads as 0, which only matches on the epoch's first
                // day, so such a key counts as stale.
                int lastDayStamp = prefs.getInt("key_ap_oneday_test_last_get_time_stamp" + topic + ":" + key, 0);
                if(currentDayStamp == lastDayStamp){
                    if(cache.contains(topic + ":" + key)){
                        return true;
                    }
                }
                // A stale stamp or an absent key ends up at the final return false.
                break;
        }
        return false;
    }

    public final double getDoubleConfig(String topic, String key, double defaultValue, CacheScope cacheScope){
        if(isCachedValid(topic, key, cacheScope)){
            // Values under this key must have been stored as Double; a key also read through
            // getStringConfig holds a String and this cast would throw ClassCastException.
            Double cachedValue = (Double) cache.values.get(topic + ":" + key);
            // Null is only found if null was stored; the caller's default is then returned.
            if(cachedValue != null){
                defaultValue = cachedValue;
            }
            Logger.debug("AutopilotHelper -- getConfig --  from cached " + topic + " -- " + key + " : " + defaultValue);
        }else{
            defaultValue = net.vallara.autopilot.a_2.a(topic, key, defaultValue);
            Logger.debug("AutopilotHelper -- getConfig --  from sdk " + topic + " -- " + key + " : " + defaultValue);
            // What is stored is the value returned by the library call, not the caller's default,
            // and OneTime results are never stored, so each OneTime read calls the library again.
            if(!cacheScope.equals(CacheScope.OneTime)){
                cache.put(topic + ":" + key, defaultValue);
            }
            // The stamp is written after the put, so a later call on the same day finds both the
            // value and a matching stamp.
            if(cacheScope.equals(CacheScope.OneDay)){
                saveDayStamp(topic + ":" + key);
            }
        }
        return defaultValue;
    }

    public final String getStringConfig(String topic, String key, String defaultValue, CacheScope cacheScope){
        String value;
        if(isCachedValid(topic, key, cacheScope)){
            // getString falls back to the caller's default when the stored value is null.
            value = cache.getString(topic + ":" + key, defaultValue);
            Logger.debug("AutopilotHelper -- getConfig --  from cached " + topic + " -- " + key + " : " + value);
        }else{
            value = net.vallara.autopilot.a_2.a(topic, key, defaultValue);
            Logger.debug("AutopilotHelper -- getConfig --  from sdk " + topic + " -- " + key + " : " + value);
            if(!cacheScope.equals(CacheScope.OneTime)){
                cache.put(topic + ":" + key, value);
            }
            if(cacheScope.equals(CacheScope.OneDay)){
                saveDayStamp(topic + ":" + key);
            }
        }
        return value;
    }

}

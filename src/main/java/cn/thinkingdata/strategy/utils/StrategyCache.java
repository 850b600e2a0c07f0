/*
 * Lazily builds one shared wrapper over the private SharedPreferences file "td_strategy_cache" for
 * boolean flags; getInstance reads TDStrategy.mContext, so it must be set first.
 */
package cn.thinkingdata.strategy.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.thinkingdata.strategy.TDStrategy;

/**
 * Flags kept on the device, such as whether a user has a synced strategy cache.
 */
public final class StrategyCache {

    private static StrategyCache instance;
    private final SharedPreferences preferences;

    private StrategyCache(Context context) {
        this.preferences = context.getSharedPreferences("td_strategy_cache", Context.MODE_PRIVATE);
    }

    public static synchronized StrategyCache getInstance() {
        if (instance == null) {
            instance = new StrategyCache(TDStrategy.mContext);
        }
        return instance;
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but getBoolean sees the new value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // A key that was never written reads as false.
        return preferences.getBoolean(key, false);
    }
}

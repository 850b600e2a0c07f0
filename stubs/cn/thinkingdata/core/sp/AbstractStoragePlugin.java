// Small replacement for ThinkingData core's storage plugin base (outside code): values by int key, kept in
// one SharedPreferences file; each key keeps the type (Long or String) of its default value.
package cn.thinkingdata.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AbstractStoragePlugin {

    private final SharedPreferences preferences;

    protected AbstractStoragePlugin(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The value of a key before anything is saved under it. */
    protected abstract Object defaultValue(int key);

    public Object get(int key) {
        Object value = defaultValue(key);
        if (value instanceof Long) {
            return preferences.getLong(String.valueOf(key), (Long) value);
        }
        return preferences.getString(String.valueOf(key), (String) value);
    }

    public void save(int key, Object value) {
        if (defaultValue(key) instanceof Long) {
            preferences.edit().putLong(String.valueOf(key), ((Number) value).longValue()).apply();
        } else {
            preferences.edit().putString(String.valueOf(key), String.valueOf(value)).apply();
        }
    }
}

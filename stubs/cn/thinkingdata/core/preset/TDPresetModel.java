// Small replacement for ThinkingData core's preset model (outside code): so far the device id, a random id
// made once and kept in the app's SharedPreferences.
package cn.thinkingdata.core.preset;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TDPresetModel {

    private static TDPresetModel instance;
    private final String deviceId;

    private TDPresetModel(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("td_preset", Context.MODE_PRIVATE);
        String id = preferences.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", id).apply();
        }
        this.deviceId = id;
    }

    public static synchronized TDPresetModel getInstance(Context context) {
        if (instance == null) {
            instance = new TDPresetModel(context.getApplicationContext());
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }
}

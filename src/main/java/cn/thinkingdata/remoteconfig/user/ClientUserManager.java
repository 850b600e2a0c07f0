package cn.thinkingdata.remoteconfig.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Gives each user of an app (account id, else distinct id) a client user id, made once and kept
 * on the device. Lookups run on their own thread, so callers may wait on them.
 */
public final class ClientUserManager {

    private static ClientUserManager instance;
    private final SharedPreferences preferences;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ClientUserManager(Context context) {
        this.preferences = context.getSharedPreferences("td_remote_config_users", Context.MODE_PRIVATE);
    }

    public static synchronized ClientUserManager getInstance(Context context) {
        if (instance == null) {
            instance = new ClientUserManager(context.getApplicationContext());
        }
        return instance;
    }

    public Future<String> getClientUserId(String appId, String accountId, String distinctId) {
        return executor.submit(() -> {
            String key = appId + (TextUtils.isEmpty(accountId) ? "_distinct_" + distinctId : "_account_" + accountId);
            String clientUserId = preferences.getString(key, null);
            if (clientUserId == null) {
                clientUserId = UUID.randomUUID().toString();
                preferences.edit().putString(key, clientUserId).apply();
            }
            return clientUserId;
        });
    }
}

/*
 * Picks the name of the stored file from the app and template, and gives the value each key reads
 * as before anything is saved there.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;

/**
 * Stored values of one template (1001, 1002, 1008) or, with no template, of the user (1007, 1010).
 */
public final class ConfigStorage extends AbstractStoragePlugin {

    public ConfigStorage(Context context, String appId, String templateCode) {
        // App "a1" with template "t" gives "td_remote_config_a1_t"; an empty or null template
        // gives "td_remote_config_a1".
        super(context, "td_remote_config_" + appId + (TextUtils.isEmpty(templateCode) ? "" : "_" + templateCode));
    }

    @Override
    protected Object defaultValue(int key) {
        switch (key) {
            case 1001:
                return 0L;
            case 1007:
                return -1L;
            case 1002:
            case 1008:
                return "{}";
            default:
                return "";
        }
    }
}

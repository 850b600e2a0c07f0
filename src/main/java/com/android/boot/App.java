/*
 * Application start: after the base class starts, it sets two static server URLs from
 * PackageSettings, initialises SharePreferenceUtil and MySdk, and then watches activity creation.
 * Only an activity whose component equals the launch intent's component is stored in
 * Utils.mainActivity and passed to PicklePaySDK's init. Activities are created after
 * Application.onCreate, so these values are already set by then.
 */
package com.android.boot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.meta.game.tools.MetaGameTools;
import com.meta.purchase.PicklePaySDK;
import com.ralledor.sdk.entity.PackageSettings;
import com.ralledor.sdk.utils.NovaApplication;
import com.ralrirex.MySdk;
import com.ralrirex.SharePreferenceUtil;

import pickle.purchase.PurchaseUtils;

/**
 * The mod's start: the SDK's start, then the mod's preferences and ads; the game activity (the launcher)
 * becomes Utils.mainActivity and starts the pay layer.
 */
public class App extends NovaApplication {
    public static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        PurchaseUtils.locationUrl = PackageSettings.INSTANCE.get("locationUrl");
        // MetaGameTools.getConfig builds its request URL from this field, so it must be set before
        // any getConfig call.
        MetaGameTools.configServerUrl = PackageSettings.INSTANCE.get("toolsConfigUrl");
        SharePreferenceUtil.init(this);
        MySdk.init();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // This is null when the package has no launcher activity; then no activity is
                // treated as the game activity.
                Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // A recreated launcher activity passes this check again, which replaces
                // mainActivity and calls init once more.
                if (launcher != null && activity.getComponentName().equals(launcher.getComponent())) {
                    // This Logger is the same package's boot Logger, not the strategy module's.
                    Logger.log("game activity created: " + activity.getClass().getName());
                    Utils.mainActivity = activity;
                    PicklePaySDK.getInstance().init(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}

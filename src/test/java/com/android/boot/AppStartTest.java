/*
 * Starts the app from its manifest under Robolectric and checks four things: the running
 * application is App.application, AdapterUtil received it, MetaAdApi was initialized at least
 * once, and creating UnityPlayerActivity makes it Utils.mainActivity.
 */
package com.android.boot;

import static org.junit.Assert.*;

import com.meta.android.mpg.cm.MetaAdApi;
import com.ralledor.sdk.utils.AdapterUtil;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromManifestAndLauncherBecomesMainActivity() {
        assertSame(RuntimeEnvironment.getApplication(), App.application);
        assertSame(App.application, AdapterUtil.INSTANCE.getApplication());
        assertTrue(MetaAdApi.get().initCount > 0);
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        assertSame(game, Utils.mainActivity);
    }
}

/*
 * Tests MySdk against a fake MetaAdApi whose initCount, initCallback, adCallback and
 * requestedPlacements record each call. The fake is a single shared instance, so reset puts all
 * show flags back to true and clears the placements before each test.
 */
package com.ralrirex;

import static org.junit.Assert.*;

import com.android.boot.Utils;
import com.meta.android.mpg.cm.MetaAdApi;
import com.meta.android.mpg.cm.api.IAdCallback;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MySdkTest {

    private final MetaAdApi ads = MetaAdApi.get();

    @Before
    public void reset() {
        // A chained assignment sets all five flags to true.
        MySdk.showBack = MySdk.showPause = MySdk.showContinue = MySdk.showChange = MySdk.showNext = true;
        ads.requestedPlacements.clear();
    }

    @Test
    public void initLogsAndRetriesOnlyOn10001() {
        MySdk.init();
        int inits = ads.initCount;
        ads.initCallback.onInitSuccess();
        assertTrue(ShadowLog.getLogsForTag("ralrirex_log").stream().anyMatch(l -> l.msg.equals("onInitSuccess")));

        // Failure code 10002 schedules no retry: even 60 seconds later init has not run again.
        ads.initCallback.onInitFailed(10002, "other");
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertEquals(inits, ads.initCount);

        // Code 10001 retries after 6 seconds: 5999 ms is one short, and the next millisecond runs
        // init again.
        ads.initCallback.onInitFailed(10001, "not ready");
        ShadowLooper.idleMainLooper(5999, MILLISECONDS);
        assertEquals(inits, ads.initCount);
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertEquals(inits + 1, ads.initCount);
    }

    @Test
    public void rewardResultsReachTheGameActivity() {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        Utils.mainActivity = game;
        // The reward show requests the Id.reward placement, and the fake keeps the listener in
        // adCallback.
        MySdk.showReward();
        assertEquals(List.of(Id.reward), ads.requestedPlacements);
        IAdCallback.IVideoIAdCallback callback = (IAdCallback.IVideoIAdCallback) ads.adCallback;
        callback.onAdReward();
        callback.onAdShowFailed(1, "no fill");
        callback.onAdClose();
        callback.onAdClose(true);
        // Four callbacks give three messages, so one of the two close calls sends none.
        assertEquals(List.of("OnVideoAdSuccess", "OnVideoAdFailed", "OnVideoAdFailed"), game.unityMessages);

        // With no main activity the same callbacks must not throw; the test fails if one does.
        Utils.mainActivity = null;
        callback.onAdReward();
        callback.onAdClose();
    }

    @Test
    public void showFullLocksEachTypeForItsTime() {
        // The trace shows a lock per type: types 2 and 1 each pass once, type 7 twice as it has no
        // lock, giving 4. After 90 s type 2 passes again but type 1 does not (5). After 120 s in
        // all, types 1, 3, 4 and 5 each pass once while type 2 is still locked from 90 s (9). Type
        // 3 then stays locked for 119 s and passes at 120 s (10).
        MySdk.showFull(2);
        MySdk.showFull(2);
        MySdk.showFull(1);
        MySdk.showFull(1);
        MySdk.showFull(7);
        MySdk.showFull(7);
        assertEquals(4, ads.requestedPlacements.size());
        ShadowLooper.idleMainLooper(90, SECONDS);
        MySdk.showFull(2);
        MySdk.showFull(1);
        assertEquals(5, ads.requestedPlacements.size());
        ShadowLooper.idleMainLooper(30, SECONDS);
        for (int type = 1; type <= 5; type++) {
            MySdk.showFull(type);
            MySdk.showFull(type);
        }
        assertEquals(9, ads.requestedPlacements.size());
        ShadowLooper.idleMainLooper(119, SECONDS);
        MySdk.showFull(3);
        assertEquals(9, ads.requestedPlacements.size());
        ShadowLooper.idleMainLooper(1, SECONDS);
        MySdk.showFull(3);
        assertEquals(10, ads.requestedPlacements.size());

        // The three other show calls append their placements at positions 10 to 12.
        MySdk.showInsert();
        MySdk.showTimerFull();
        MySdk.showTimerReward();
        assertEquals(List.of(Id.insert, Id.fullscreen, Id.reward), ads.requestedPlacements.subList(10, 13));
    }
}

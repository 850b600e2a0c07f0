/*
 * Tests of the MAX ad managers against a fake SDK, timed by the main looper's clock. One test
 * follows the retry delay after failed loads through onLoadFailed and onLoadSuccess; the others
 * show ads and record each callback result in results. MaxFullscreenAd.showing is a static holding
 * the ad on screen, so start clears it to keep an ad left by one test from making the next one's
 * show fail.
 */
package com.ralledor.sdk.ad.max

import android.app.Activity
import android.os.Looper
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxFullscreenAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdParams
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaxAdManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var activity: Activity
    private val results = mutableListOf<Triple<Boolean, AdErrorType, String>>()
    /**
     * Stores each (success, error, message) result in the order the managers report them.
     */
    private val callback = { success: Boolean, error: AdErrorType, message: String -> results += Triple(success, error, message); Unit }

    @Before
    fun start() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MaxFullscreenAd.showing = null
    }

    /**
     * Loads, idles the looper so the load callback runs, and asserts an ad is then held.
     */
    private fun <T> BaseAdManager<T>.loaded() = apply { load(); looper.idle(); assertNotNull(ad) }

    @Test
    fun failedLoadRetriesWithGrowingDelayUntilAnAdLoads() {
        // With the empty unit id every load fails. The trace below shows the delay doubling from
        // 1000 ms and capping at 3000: attempt 0 fails at once, attempt 1 at 1000 ms, attempt 2
        // after 2000 more, attempt 3 after 3000 more, since 4000 is capped to 3000.
        val manager = MaxAppOpenAdManager(app, "", initialRetryDelayMs = 1000, maxRetryDelayMs = 3000)
        val failures = mutableListOf<Int>()
        var loadedOnAttempt = -1
        manager.onLoadFailed = { error, attempt, code, _ -> failures += attempt; assertEquals(error!!.code, code) }
        manager.onLoadSuccess = { _, attempt, _ -> loadedOnAttempt = attempt }
        manager.load()
        looper.idle()
        assertEquals(listOf(0), failures)
        // 999 ms is one short of the first delay, so no retry may happen yet; the next single
        // millisecond triggers it.
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(listOf(0), failures)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf(0, 1), failures)
        looper.idleFor(Duration.ofMillis(2000))
        looper.idleFor(Duration.ofMillis(3000))
        assertEquals(listOf(0, 1, 2, 3), failures)
        // the delay stays at the maximum; a new unit id counts from the next attempt on
        manager.unitId = "open-unit"
        looper.idleFor(Duration.ofMillis(3000))
        assertEquals(4, loadedOnAttempt)
        assertNotNull(manager.ad)
    }

    @Test
    fun appOpenAdShowsAndReportsCloseNotReadyAndDisplayFailure() {
        val first = MaxAppOpenAdManager(app, "open-unit").loaded()
        val second = MaxAppOpenAdManager(app, "open-unit").loaded()
        // The first show puts its ad on screen, so the second manager's show fails with
        // MediationError.
        first.show(activity, AdParams("start"), "", callback)
        // another ad on screen: the display fails
        second.show(activity, AdParams("start"), "", callback)
        // Closing the ad reports success with "User closed ad".
        MaxFullscreenAd.showing!!.close(false)
        // A fresh MaxAppOpenAd that was never loaded is reported as ADNotReady.
        first.showAd(activity, MaxAppOpenAd("open-unit"), AdParams("start"), "", callback)
        assertEquals(
            listOf(
                Triple(false, AdErrorType.MediationError, "Another fullscreen ad is showing"),
                Triple(true, AdErrorType.NoError, "User closed ad"),
                Triple(false, AdErrorType.ADNotReady, "Ad not ready")
            ), results
        )
    }

    @Test
    fun rewardedAdReportsWhetherTheUserWasRewardedBeforeClosing() {
        val manager = MaxRewardedAdManager(app, "reward-unit")
        // The manager is loaded again before its second show, as the first show used up its ad.
        manager.loaded().show(activity, AdParams("bonus"), "", callback)
        MaxFullscreenAd.showing!!.close(true)
        manager.loaded().show(activity, AdParams("bonus"), "", callback)
        MaxFullscreenAd.showing!!.close(false)
        // Both closes report NoError; only the success flag tells whether close(true) marked a
        // reward.
        assertEquals(listOf(true to AdErrorType.NoError, false to AdErrorType.NoError), results.map { it.first to it.second })
    }
}

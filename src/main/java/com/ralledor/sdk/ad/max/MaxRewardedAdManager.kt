/*
 * Loads and shows AppLovin MAX rewarded ads for one unit id, on top of BaseAdManager's retry
 * delays. loadOnce turns the SDK's listener callbacks into a single suspend result: the instance
 * on load, or null on a load failure or exception. Cancellation before any outcome tears the
 * instance down. The same listener stays attached after the load, so later display, hide and
 * reward events flow into the callback that showAd stores and into the reward flag. showAd expects
 * an ad returned by loadOnce; it resets the reward flag and stores the callback that onAdHidden or
 * onAdDisplayFailed completes.
 */
package com.ralledor.sdk.ad.max

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.utils.AdapterUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MaxRewardedAdManager(
    application: Application,
    unitId: String,
    private val initialRetryDelayMs: Long = 1000L,
    private val maxRetryDelayMs: Long = 30000L
) : BaseAdManager<MaxRewardedAd>(
    application,
    AdMediation.APPLOVIN_MAX,
    AdType.REWARDED,
    unitId,
    initialRetryDelayMs,
    maxRetryDelayMs
) {

    override val logTag = "[Nova] MaxRewardedAdManager"
    override var unitId: String = unitId

    /**
     * Set by showAd and consumed by onAdDisplayFailed or onAdHidden, which clear it after invoking
     * it so a later event cannot report the same show again.
     */
    @Volatile
    private var pendingShowCallback: ((Boolean, AdErrorType, String?) -> Unit)? = null

    /**
     * Reset to false by each showAd and set true by onUserRewarded; onAdHidden reads it as the
     * success value, so a show counts as successful only if the reward event arrived before the
     * hide.
     */
    @Volatile
    private var isUserRewarded = AtomicBoolean(false)

    /**
     * Detaches both listeners before destroy so no callback reaches this manager for a torn-down
     * ad; any exception is swallowed.
     */
    override fun clearAdInternal(ad: MaxRewardedAd?) {
        try {
            ad?.setListener(null)
            ad?.setRevenueListener(null)
            runCatching { ad?.destroy() }
        } catch (e: Throwable) {
        }
    }

    override fun startLoadAd() {
        TODO("Not yet implemented")
    }

    /**
     * Runs on the main dispatcher, switching immediately if already there, because the SDK
     * instance is created, wired and loaded here. Returns null rather than throwing on any
     * failure; the attempt number is only passed through to the success and failure hooks.
     */
    override suspend fun loadOnce(attempt: Int): MaxRewardedAd? = withContext(Dispatchers.Main.immediate) {
        val instance = try {
            MaxRewardedAd.getInstance(unitId)
        } catch (t: Throwable) {
            loge("MaxRewardedAd.getInstance failed: ${t.message}")
            return@withContext null
        }

        suspendCancellableCoroutine { cont ->
            // Guards against resuming the continuation more than once
            val settled = AtomicBoolean(false)
            val start = SystemClock.elapsedRealtime()
            // Snapshot of the background counter; its growth by load time is subtracted from the
            // wall-clock duration.
            val startBackground = backgroundDurationMs

            logd("$logTag - loadOnce called for unitId=$unitId, startedAt=$loadedAt, instance.hashCode=${instance.hashCode()}")

            val listener: MaxRewardedAdListener = object : MaxRewardedAdListener {

                override fun onAdLoaded(ad: MaxAd) {
                    if (settled.getAndSet(true)) return
                    if (cont.isActive) {
                        // Re-attaches this listener so display, hide and reward events of the
                        // returned ad keep arriving here after the load.
                        runCatching { instance.setListener(this) }
                        cont.resume(instance) { }
                        val finish = SystemClock.elapsedRealtime()
                        val backgroundTime = backgroundDurationMs - startBackground
                        // Load time in seconds, excluding time spent in background
                        val loadDuration = maxOf(0.0, ((finish - start) - backgroundTime) / 1000.0)
                        logd("$logTag - onAdLoaded for unitId=$unitId, loadTime=${loadDuration}s")
                        runCatching { onLoadSuccess?.invoke(ad.networkName, attempt, loadDuration) }
                    }
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    // The failure hook fires even if the coroutine was already cancelled, as long
                    // as no other outcome settled first.
                    if (settled.getAndSet(true)) return
                    logd("$logTag - onAdLoadFailed called for unitId=$unitId, errorCode=${error.code}, errorMessage=${error.message}")
                    runCatching { onLoadFailed?.invoke(error, attempt, error.code, error.message) }
                    if (cont.isActive) {
                        cont.resume(null) { }
                    }
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    runCatching { onDisplayed?.invoke(ad) }
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    runCatching { onDisplayFailed?.invoke(ad, error) }
                    pendingShowCallback?.invoke(false, AdErrorType.MediationError, error.message ?: "Show failed")
                    pendingShowCallback = null
                }

                override fun onAdClicked(ad: MaxAd) {
                    runCatching { onAdClicked?.invoke() }
                }

                override fun onAdHidden(ad: MaxAd) {
                    runCatching { onAdClosed?.invoke() }
                    // The error type is NoError either way, so callers tell a skipped ad only by
                    // the boolean.
                    pendingShowCallback?.invoke(isUserRewarded.get(), AdErrorType.NoError, "User closed ad and rewarded=${isUserRewarded.get()}")
                    pendingShowCallback = null
                }

                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    runCatching { onAdRewarded?.invoke(ad, reward.amount, reward.label ?: "") }
                    isUserRewarded.set(true)
                }

            }

            try {
                instance.setListener(listener)
                instance.setRevenueListener { revenueAd -> onAdRevenuePaid?.invoke(revenueAd) }
                instance.loadAd()
            } catch (t: Throwable) {
                // A synchronous throw during setup settles as a failure: it resumes with null,
                // then reports code -1 with a null MaxError.
                if (!settled.getAndSet(true)) {
                    if (cont.isActive) {
                        cont.resume(null) { }
                    }
                    runCatching { onLoadFailed?.invoke(null, attempt, -1, t.message ?: "Ad load failed") }
                }
            }

            // Destroys the instance only if nothing settled yet; once loaded, the ad is left to
            // the caller and cleaned up through clearAdInternal.
            cont.invokeOnCancellation {
                if (!settled.getAndSet(true)) {
                    runCatching { instance.setListener(null) }
                    runCatching { instance.setRevenueListener(null) }
                    runCatching { instance.destroy() }
                }
            }
        }
    }

    override fun showAd(
        activity: Activity,
        ad: MaxRewardedAd,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String) -> Unit
    ) {
        try {
            mdebug("$logTag - showAd called for unitId=$unitId, isReady=${ad.isReady}")
            // An ad that is not ready is rejected before the reward flag or the pending callback
            // is touched.
            if (ad.isReady.not()) {
                callback(false, AdErrorType.ADNotReady, "MaxRewardedAd not ready")
                return
            }
            isUserRewarded.set(false)
            // Adapts the nullable message to the callback's non-null String, mapping null to an
            // empty string.
            pendingShowCallback = { success: Boolean, errorType: AdErrorType, message: String? ->
                callback(success, errorType, message ?: "")
            }
            ad.showAd(adParams.placement, customerData, AdapterUtil.currentActivity)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            // Cleared so a later SDK event cannot fire the callback after this error has been
            // reported.
            pendingShowCallback = null
            callback(false, AdErrorType.InternalError, "Show Ad fa sheng yichang")
        }
    }

}

/*
 * Loads and shows AppLovin MAX app open ads on top of BaseAdManager, which supplies the retry
 * delays, backgroundDurationMs and the on* hooks used here. loadOnce creates an ad on the main
 * thread and turns the SDK's listener callbacks into one suspending result: the ad, or null on
 * failure. The same listener then carries display events. showAd parks its callback in
 * pendingShowCallback, and that listener completes and clears it when the ad is hidden or fails to
 * display.
 */
package com.ralledor.sdk.ad.max

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * AppLovin MAX App Open Ad Manager
 * 
 * @param application Application instance
 * @param unitId App Open ad unit ID
 * @param initialRetryDelayMs Initial retry delay in milliseconds, default 1000ms (1 second)
 * @param maxRetryDelayMs Maximum retry delay in milliseconds, default 30000ms (30 seconds)
 */
class MaxAppOpenAdManager(
    application: Application,
    unitId: String,
    private val initialRetryDelayMs: Long = DEFAULT_INITIAL_RETRY_DELAY_MS,
    private val maxRetryDelayMs: Long = DEFAULT_MAX_RETRY_DELAY_MS
) : BaseAdManager<MaxAppOpenAd>(
    application = application,
    mediationPartner = AdMediation.APPLOVIN_MAX,
    adType = AdType.APPOPEN,
    unitId = unitId,
    initialRetryDelayMs = initialRetryDelayMs,
    maxRetryDelayMs = maxRetryDelayMs
) {
    /**
     * Backing field lets unitId be reassigned. loadOnce reads it each time it builds an instance,
     * so a new value applies from the next load.
     */
    private var _unitId: String = unitId
    override var unitId: String
        get() = _unitId
        set(value) {
            _unitId = value
        }

    override val logTag: String = "[Nova] MaxAppOpenAdManager"

    // Pending show callback (closed/displayFailed)
    @Volatile
    private var pendingShowCallback: ((Boolean, AdErrorType, String?) -> Unit)? = null

    /**
     * Runs on Main.immediate so the SDK object is created and wired on the main thread. The result
     * is null when construction throws, the load fails, or setup throws. Cancelling the caller
     * destroys the instance.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override suspend fun loadOnce(currentRetryCount: Int): MaxAppOpenAd? = withContext(Dispatchers.Main.immediate) {
        logd("loadOnce: Don't need Activity to create MaxAppOpenAd instance")

        val instance = try {
            MaxAppOpenAd(unitId)
        } catch (t: Throwable) {
            loge("MaxAppOpenAd.getInstance failed: ${t.message}")
            return@withContext null
        }

        // settled makes sure only the first of loaded, load-failed, setup-exception or
        // cancellation settles the continuation or reports load hooks. Later SDK callbacks are
        // ignored.
        suspendCancellableCoroutine { cont ->
            val settled = AtomicBoolean(false)
            val startTimeMs = SystemClock.elapsedRealtime()
            // Snapshot of the background time so far, used so that time spent in the background is
            // excluded from the reported load time.
            val startBackgroundDuration = backgroundDurationMs
            
            logd("$logTag - loadOnce called for unitId=$unitId")
            
            val listener = object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    if (settled.getAndSet(true)) return
                    if (!cont.isActive) return
                    runCatching { instance.setListener(this) }
                    cont.resume(instance) { }
                    val currentTimeMs = SystemClock.elapsedRealtime()
                    val backgroundCost = backgroundDurationMs - startBackgroundDuration
                    // Example: the load starts at 10,000 ms and finishes at 14,500 ms, while
                    // background time grew by 1,500 ms. That gives (4,500 − 1,500) / 1000 = 3.0 s.
                    // The max clamps a negative result to 0.
                    val loadTimeSec = max(0.0, (currentTimeMs - startTimeMs - backgroundCost) / 1000.0)
                    logd("$logTag - onAdLoaded for unitId=$unitId, loadTime=${loadTimeSec}s")
                    // The hook runs after the caller has been resumed. runCatching keeps a
                    // throwing hook from escaping the SDK callback.
                    runCatching { onLoadSuccess?.invoke(ad.networkName, currentRetryCount, loadTimeSec) }
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    if (settled.getAndSet(true)) return
                    logd("$logTag - onAdLoadFailed called for unitId=$unitId, errorCode=${error.code}, errorMessage=${error.message}")
                    runCatching {
                        // The failure is reported with the retry count before the caller resumes
                        // with null, so the base manager can decide on backoff.
                        onLoadFailed?.invoke(error, currentRetryCount, error.code, error.message)
                    }
                    if (cont.isActive) {
                        cont.resume(null) { }
                    }
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    runCatching { onDisplayed?.invoke(ad) }
                }

                override fun onAdClicked(ad: MaxAd) {
                    runCatching { onAdClicked?.invoke() }
                }

                // A hidden ad counts as a successful show. The callback is cleared so it fires at
                // most once per showAd.
                override fun onAdHidden(ad: MaxAd) {
                    runCatching { onAdClosed?.invoke() }
                    pendingShowCallback?.invoke(true, AdErrorType.NoError, "User closed ad")
                    pendingShowCallback = null
                }

                // A display failure reaches showAd's caller as MediationError, with a fallback
                // message when the SDK gives none.
                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    runCatching { onDisplayFailed?.invoke(ad, error) }
                    pendingShowCallback?.invoke(false, AdErrorType.MediationError, error.message ?: "Show failed")
                    pendingShowCallback = null
                }
            }

            try {
                instance.setListener(listener)
                // Install revenue listener
                instance.setRevenueListener { revenueAd ->
                    runCatching { onAdRevenuePaid?.invoke(revenueAd) }
                }
                instance.loadAd()
            } catch (t: Throwable) {
                // Setup exceptions only report when no listener callback has already settled. The
                // retry code -1 marks a failure that did not come from the SDK.
                if (!settled.getAndSet(true)) {
                    // Resume with failure so the caller doesn't hang
                    if (cont.isActive) cont.resume(null) { }
                    runCatching { onLoadFailed?.invoke(null, currentRetryCount, -1, t.message ?: "Ad load failed") }
                }
            }

            // Marking settled stops late SDK callbacks from resuming or reporting after
            // cancellation.
            cont.invokeOnCancellation {
                settled.set(true)
                runCatching { instance.destroy() }
            }
        }
    }

    override fun startLoadAd() {
        TODO("Not yet implemented")
    }

    /**
     * Show the loaded App Open ad and report the result through [callback].
     */
    override fun showAd(
        activity: Activity,
        ad: MaxAppOpenAd,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String) -> Unit
    ) {
        try {
            mdebug("$logTag - showAd called for unitId=$unitId, isReady=${ad.isReady()}")
            // A not-ready ad fails at once and leaves pendingShowCallback untouched.
            if (!ad.isReady()) {
                callback(false, AdErrorType.ADNotReady, "Ad not ready")
                return
            }
            // The callback is stored before showAd so the listener's hidden or failed events can
            // reach it. A null message becomes an empty string.
            pendingShowCallback = { success, error, msg -> callback(success, error, msg ?: "") }
            ad.showAd(adParams.placement, customerData)
        } catch (t: Throwable) {
            t.printStackTrace()
            // Cleared on an exception so a later listener event cannot call the caller a second
            // time.
            pendingShowCallback = null
            callback(
                false,
                AdErrorType.InternalError,
                t.message ?: "Unknown"
            )
        }
    }

    /**
     * Each step is null-safe, so passing null does nothing.
     */
    override fun clearAdInternal(ad: MaxAppOpenAd?) {
        runCatching {
            // 取消监听再清理，避免回调悬挂
            ad?.setListener(null)
            ad?.setRevenueListener(null)
            runCatching { ad?.destroy() } // 若方法不存在会抛 NoSuchMethodError，前面已 runCatching 包住
        }
    }
    
    companion object {
        /**
         * Defaults for the base manager's retry delay range: the first retry waits 1 s and the
         * delay never exceeds 30 s.
         */
        private const val DEFAULT_INITIAL_RETRY_DELAY_MS = 1L * 1_000L // 1 second
        private const val DEFAULT_MAX_RETRY_DELAY_MS = 30L * 1_000L // 30 seconds
    }
}

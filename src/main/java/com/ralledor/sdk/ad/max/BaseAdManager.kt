package com.ralledor.sdk.ad.max

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.sdk.utils.ActivityUtil
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loads and shows the ads of one ad unit. A failed load is retried after a delay that starts at
 * initialRetryDelayMs and doubles up to maxRetryDelayMs.
 */
abstract class BaseAdManager<T>(
    protected val application: Application,
    val mediationPartner: AdMediation,
    val adType: AdType,
    unitId: String,
    private val initialRetryDelayMs: Long,
    private val maxRetryDelayMs: Long
) {
    open var unitId: String = unitId

    abstract val logTag: String

    // Callbacks: load success (network, retry count, load time in s), load failure (error, retry
    // count, code, message), displayed, clicked, closed, display failed, revenue, reward (amount, label)
    var onLoadSuccess: ((String, Int, Double) -> Unit)? = null
    var onLoadFailed: ((MaxError?, Int, Int, String) -> Unit)? = null
    var onDisplayed: ((MaxAd) -> Unit)? = null
    var onAdClicked: (() -> Unit)? = null
    var onAdClosed: (() -> Unit)? = null
    var onDisplayFailed: ((MaxAd, MaxError) -> Unit)? = null
    var onAdRevenuePaid: ((MaxAd) -> Unit)? = null
    var onAdRewarded: ((MaxAd, Int, String) -> Unit)? = null

    /**
     * The loaded ad that has not been shown yet.
     */
    @Volatile
    var ad: T? = null
        private set

    /**
     * elapsedRealtime of the last successful load.
     */
    var loadedAt = 0L
        private set

    private var loadJob: Job? = null

    /**
     * Time the app has spent in the background, which load times leave out.
     */
    val backgroundDurationMs: Long
        get() = ActivityUtil.backgroundDurationMs

    /**
     * One load attempt: the ad, or null when it failed.
     */
    abstract suspend fun loadOnce(attempt: Int): T?

    abstract fun startLoadAd()

    abstract fun showAd(activity: Activity, ad: T, adParams: AdParams, customerData: String, callback: (Boolean, AdErrorType, String) -> Unit)

    protected abstract fun clearAdInternal(ad: T?)

    /**
     * Loads until an ad is loaded. Does nothing while an ad is loaded or a load is running.
     */
    fun load() {
        if (ad != null || loadJob?.isActive == true) return
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            var attempt = 0
            while (true) {
                val loaded = loadOnce(attempt)
                if (loaded != null) {
                    loadedAt = SystemClock.elapsedRealtime()
                    ad = loaded
                    return@launch
                }
                delay(retryDelayMs(attempt++))
            }
        }
    }

    private fun retryDelayMs(attempt: Int): Long =
        (initialRetryDelayMs * 2.0.pow(attempt)).toLong().coerceAtMost(maxRetryDelayMs)

    /**
     * Shows the loaded ad, or reports ADNotReady when there is none. Once the result is reported
     * the ad is cleared; the next one needs another load().
     */
    fun show(activity: Activity, adParams: AdParams, customerData: String, callback: (Boolean, AdErrorType, String) -> Unit) {
        val current = ad
        if (current == null) {
            callback(false, AdErrorType.ADNotReady, "No ad loaded")
            return
        }
        ad = null
        showAd(activity, current, adParams, customerData) { success, error, message ->
            clearAdInternal(current)
            callback(success, error, message)
        }
    }

    /**
     * Stops loading and clears the loaded ad.
     */
    fun clear() {
        loadJob?.cancel()
        clearAdInternal(ad)
        ad = null
    }

    protected fun logd(message: String) {
        Log.d(logTag, message)
    }

    protected fun loge(message: String) {
        Log.e(logTag, message)
    }
}

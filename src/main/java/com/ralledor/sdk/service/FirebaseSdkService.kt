/*
 * Wraps Firebase Analytics, Crashlytics and Messaging in one singleton. Every public call except
 * isGooglePlayAvailable first checks that AdapterUtil has an application and that Google Play
 * services report SUCCESS; otherwise it does nothing. Analytics events and the user id go through
 * a lazily created FirebaseAnalytics instance, while consent and crash logs use the Firebase
 * extension accessors. Most SDK exceptions are caught and printed instead of reaching callers.
 */
package com.ralledor.sdk.service

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.sdk.utils.AdapterUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FirebaseSdkService {

    private const val TAG = "FirebaseSdk"

    // 安全获取 FirebaseAnalytics 实例
    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        if (AdapterUtil.isInitApplication()) {
            FirebaseAnalytics.getInstance(AdapterUtil.application)
        } else null
    }

    // 封装安全调用方法
    private inline fun safeCallIfGooglePlayAvailable(block: () -> Unit) {
        // Because the function is inline, availability is queried again on every call with nothing
        // cached. A bare return inside the block also exits the calling function.
        if (isGooglePlayAvailable()) block()
    }

    /**
     * Work starts only when Play services are available. adIdCoroutine then runs on the IO
     * dispatcher in a fresh scope, so this returns before the ID is fetched and gives nothing
     * back.
     */
    fun getAdIDbyCoroutine(context: Context){

        if (isGooglePlayAvailable())
        {
            CoroutineScope(Dispatchers.IO).launch {
                adIdCoroutine(context)
            }

            return;
        }
    }

    // 获取 Push Token
    fun getPushToken() {
        try {
            safeCallIfGooglePlayAvailable {
                // The token is requested asynchronously, and the listener only logs success or the
                // failure exception. The token itself is not kept.
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            mdebug("Firebase 获取 Push Token 成功")
                        } else {
                            mwarning(TAG, "Firebase 获取 Push Token 失败: ${task.exception}")
                        }
                    }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 检查 Play 服务可用性
    fun isGooglePlayAvailable(): Boolean {
        return try {
            // This check comes first, so the Play query never reads an unset application, and
            // every other method here does nothing until registration.
            if (!AdapterUtil.isInitApplication()) return false
            GoogleApiAvailability.getInstance().run {
                // Only ConnectionResult.SUCCESS counts, so any other status, such as update
                // required or missing, gives false.
                isGooglePlayServicesAvailable(AdapterUtil.application) == ConnectionResult.SUCCESS
            }
        } catch (ex: Exception) {
            Log.e(TAG, "${TAG} -> isGooglePlayAvailable() -> $ex")
            ex.printStackTrace()
            false
        }
    }

    fun logCrash(error: String) {
        if (isGooglePlayAvailable()) {
            try {
                Firebase.crashlytics.log(error)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    fun logEvent(name: String, params: Map<String, Any>?) {

        safeCallIfGooglePlayAvailable {
            try {
                mdebug("Firebase 准备上报事件：${name}")
                val bundle = Bundle()
                // Only String and the listed primitive types are copied. For example, "level" to 3
                // and "tags" to listOf("a") sends level as an Int and drops tags with a warning,
                // and Short or Byte values are dropped too. Null params send an empty bundle.
                params?.forEach { (key, value) ->
                    when (value) {
                        is String -> bundle.putString(key, value)
                        is Boolean -> bundle.putBoolean(key, value)
                        is Int -> bundle.putInt(key, value)
                        is Long -> bundle.putLong(key, value)
                        is Char -> bundle.putChar(key, value)
                        is Float -> bundle.putFloat(key, value)
                        is Double -> bundle.putDouble(key, value)
                        else -> {
                            mwarning(
                                "LogEvent",
                                "向Firebase上报${name}时，键(${key})对应的值(value)不是基础数据类型，上报时将被舍弃"
                            )
                        }
                    }
                }
                // If the lazy instance is null, the event is skipped without any message.
                firebaseAnalytics?.logEvent(name, bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun logLoginEvent(platform: String) {
        if (isGooglePlayAvailable()) {
            try {
                // logEvent repeats the availability check, so the outer check here only avoids
                // building the map.
                logEvent("login", mapOf("method" to platform))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun logRevenue(price: Double, currency: String, orderId: String) {

        safeCallIfGooglePlayAvailable {
            mdebug("Firebase 准备上报收入事件 $price $currency")
            try {
                // Uses the standard purchase event. For example, 4.99, "USD" and "A1" log value
                // 4.99 in currency USD for transaction A1.
                firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.PURCHASE, Bundle().apply {
                    putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId)
                    putString(FirebaseAnalytics.Param.CURRENCY, currency)
                    putDouble(FirebaseAnalytics.Param.VALUE, price)
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setConsent(
        adStorage: Boolean, analyticsStorage: Boolean,
        adUserData: Boolean, adPersonalization: Boolean
    ) {
        if (isGooglePlayAvailable()) {
            try {
                // Each flag maps to GRANTED when true and DENIED when false, and all four consent
                // types are always sent together.
                Firebase.analytics.setConsent(
                    mapOf(
                        FirebaseAnalytics.ConsentType.AD_STORAGE to if (adStorage) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED,
                        FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to if (analyticsStorage) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED,
                        FirebaseAnalytics.ConsentType.AD_USER_DATA to if (adUserData) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED,
                        FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to if (adPersonalization) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setUserId() {
        safeCallIfGooglePlayAvailable {
            try {
                // This return leaves setUserId itself through the inline block, so nothing is set
                // when sdkCore or its current player is null.
                val player = AdapterUtil.sdkCore?.currentPlayer ?: return
                firebaseAnalytics?.setUserId(player.playerId)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

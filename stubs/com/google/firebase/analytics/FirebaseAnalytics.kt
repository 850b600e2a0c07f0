// Plain stand-in for Firebase Analytics: one instance per process that keeps what it is given
// (events, user id, consent) instead of sending it.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.Firebase

class FirebaseAnalytics private constructor() {
    enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    enum class ConsentStatus { GRANTED, DENIED }

    object Event {
        const val PURCHASE = "purchase"
    }

    object Param {
        const val TRANSACTION_ID = "transaction_id"
        const val CURRENCY = "currency"
        const val VALUE = "value"
    }

    val events = mutableListOf<Pair<String, Bundle>>()
    var userId: String? = null
        private set
    var consent: Map<ConsentType, ConsentStatus> = emptyMap()
        private set

    /**
     * No name or parameter checks here, while Firebase drops events whose names or parameters
     * break its rules.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to (params ?: Bundle()))
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) {
        consent = consent + consentSettings
    }

    companion object {
        internal val instance = FirebaseAnalytics()

        /**
         * The context is ignored here, while Firebase uses it to build the instance on the first
         * call.
         */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance

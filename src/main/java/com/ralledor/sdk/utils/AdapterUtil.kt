package com.ralledor.sdk.utils

import android.app.Activity
import android.app.Application
import com.ralledor.core.GameContext
import com.ralledor.sdk.entity.SharingData
import com.ralledor.sdk.pament.InAppBillingAbstract

object AdapterUtil {
    lateinit var application: Application

    /**
     * The SDK core, set by the SDK's start.
     */
    var sdkCore: GameContext? = null

    /**
     * The payment handler that the SDK's start creates.
     */
    var paymentHandler: InAppBillingAbstract? = null

    val currentActivity: Activity
        get() = ActivityUtil.currentActivity

    /**
     * Ids that the third-party SDK inits share.
     */
    val sharingData = SharingData()

    fun isInitApplication(): Boolean = ::application.isInitialized

    fun isSdkCoreInit(): Boolean = sdkCore != null

    fun isInitCurrentActivity(): Boolean = ActivityUtil.isInitCurrentActivity()
}

/*
 * Sets up the Adjust attribution SDK from package settings. It attaches shared identifiers as
 * global callback parameters and copies each attribution change into the analytics user
 * properties. Everything must be configured before `Adjust.initSdk`, which is called last.
 */
package com.ralledor.sdk.utils.other

import android.app.Application

import cn.thinkingdata.analytics.TDAnalytics

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.sdk.entity.PackageSettings
import com.ralledor.sdk.service.FirebaseSdkService
import com.ralledor.sdk.utils.AdapterUtil
import com.ralledor.sdk.utils.DeviceInfoUtil
import com.ralledor.sdk.utils.NovaApplication

import org.json.JSONObject

object AdjustUtil {

    /**
     * Empty keys are skipped; values are passed on unchecked, so an empty value is still added.
     */
    fun addGlobalCallbackParameter(key: String, value: String) {
        if (key.isNotEmpty()) {
            Adjust.addGlobalCallbackParameter(key, value)
        }
    }


    fun init(application: Application, isDebug: Boolean) {
        val appToken = PackageSettings.get("adjustAppToken")
        // With no app token, Adjust is never initialised, and no listener or callback parameters
        // are registered.
        if (appToken.isEmpty()) {
            mwarning("Adjust -> APP_TOKEN is empty.")
            return
        }
        // Debug builds report to the sandbox environment with verbose logging; all other builds
        // report to production.
        val environment =
            if (isDebug) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION

        val config = AdjustConfig(application, appToken, environment)

        if (isDebug) {
            config.setLogLevel(LogLevel.VERBOSE)
        }
        val fbAppId = PackageSettings.get("facebookAppId")
        if (fbAppId.isNotEmpty()) {
            config.setFbAppId(fbAppId)
        }
        config.enableSendingInBackground()
        config.enableCostDataInAttribution()
        // Bounds the number of remembered event deduplication IDs at 20.
        config.setEventDeduplicationIdsMaxSize(20)
        config.setUrlStrategy(listOf("adjust.world", "adjust.com"), true, false)
        // On each attribution change, writes the tracker, network, campaign and cost fields as
        // analytics user properties; failures are printed and sent to crash logging.
        config.setOnAttributionChangedListener { attribution ->
            try {
                val json = JSONObject()
                json.put("sdk_ad_tracker_token", attribution.trackerToken)
                json.put("sdk_ad_tracker_name", attribution.trackerName)
                json.put("sdk_ad_network", attribution.network)
                json.put("sdk_ad_campaign", attribution.campaign)
                json.put("sdk_ad_adgroup", attribution.adgroup)
                json.put("sdk_ad_creative", attribution.creative)
                json.put("sdk_ad_click_label", attribution.clickLabel)
                // The adid property is always written as an empty string.
                json.put("sdk_ad_adid", "")
                json.put("sdk_ad_cost_type", attribution.costType)
                // A missing or NaN cost becomes 0.0; JSONObject.put rejects NaN doubles.
                json.put("sdk_ad_cost_amount", attribution.costAmount?.takeIf {!it.isNaN() } ?: 0.0)
                json.put("sdk_ad_cost_currency", attribution.costCurrency)
                mdebug("Adjust AttributionChangedListener -> $json")
                TDAnalytics.userSet(json)
            } catch (ex: Exception) {
                ex.printStackTrace()
                ex.message?.let { FirebaseSdkService.logCrash(it) }
            }

        }
        val defaultTracker = PackageSettings.get("adjustDefaultTracker")
        if (defaultTracker.isNotEmpty()) {
            config.setDefaultTracker(defaultTracker)
        }

        val tdDistinctId = TDAnalytics.getDistinctId()
        // The distinct ID from the analytics SDK ties Adjust callbacks to the same user in
        // analytics.
        addGlobalCallbackParameter("ta_distinct_id", tdDistinctId)
        addGlobalCallbackParameter("nsdid", DeviceInfoUtil.getDeviceId())
        addGlobalCallbackParameter("game_code", PackageSettings.get("gameCode"))
        addGlobalCallbackParameter("store_code", PackageSettings.get("sCode"))
        addGlobalCallbackParameter("store_front_code", "")
        addGlobalCallbackParameter("bundle_id", application.packageName)
        addGlobalCallbackParameter("ns_sdk_version", NovaApplication.SDK_VERSION)
        // If the SDK core or its engine is missing, the stored user identifiers are skipped, but
        // Adjust still starts.
        val engine = AdapterUtil.sdkCore?.engine
        // 持久化存储
        val persistentStorage = engine?.persistentStorage
        if (persistentStorage != null) {
            // The storage returns "" for absent keys, so the emptiness checks skip identifiers
            // that were never saved.
            val external_id = persistentStorage["external_id"]
            if (external_id.isNotEmpty()) {
                addGlobalCallbackParameter("external_id", external_id)
            }
            val em = persistentStorage["em"]
            if (em.isNotEmpty()) {
                addGlobalCallbackParameter("em", em)
            }
            val fb_login_id = persistentStorage["fb_login_id"]
            if (fb_login_id.isNotEmpty()) {
                addGlobalCallbackParameter("fb_login_id", fb_login_id)
            }
        }
        Adjust.initSdk(config)
    }
}

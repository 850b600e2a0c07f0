/*
 * Initialises the analytics SDK and its strategy module from package settings. It then registers
 * super properties built from the SDK core's client info and shows a dialog when a strategy
 * trigger fires. `setSuperProperties` can also be called separately to add more global event
 * properties.
 */
package com.ralledor.sdk.utils.other

import android.app.Application

import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.core.TDApp
import cn.thinkingdata.core.TDSettings
import cn.thinkingdata.strategy.TDStrategy

import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.sdk.entity.PackageSettings
import com.ralledor.sdk.utils.AdapterUtil
import com.ralledor.sdk.utils.DialogUtil

import org.json.JSONException
import org.json.JSONObject

/**
 * TD Util
 */

object TDUtil {

    fun setSuperProperties(params: Map<String, Any?>) {
        try {
            val json = JSONObject()
            for ((key, value) in params) {
                // `JSONObject.put` with a null value removes the key, so null map entries are left
                // out.
                json.put(key, value)
            }
            TDAnalytics.setSuperProperties(json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun init(application: Application) {
        val appId = PackageSettings.get("tdAppId")
        val serverUrl = PackageSettings.get("tdServerUrl")
        // Both the app ID and the server URL are required; if either is empty, the rest of the
        // setup is skipped.
        if (appId.isEmpty() || serverUrl.isEmpty()) {
            mwarning("TDAnalytics -> TD_APP_ID or TD_SERVER_URL is empty.")
            return
        }

        val config = TDConfig.getInstance(application, appId, serverUrl)
        config.enableAutoPush()
        TDAnalytics.init(config)

        // Logging is on only when the SDK core exists and reports debug mode.
        if (AdapterUtil.sdkCore?.isDebug() == true) {
            TDAnalytics.enableLog(true)
        }
        TDAnalytics.enableAutoTrack(63)


        // The distinct ID and zone offset are copied into shared data so that other components can
        // read them without calling analytics.
        AdapterUtil.sharingData.tdDistinctId = TDAnalytics.getDistinctId()
        AdapterUtil.sharingData.zoneOffset = TDAnalytics.getPresetProperties().zoneOffset
        // Client-info super properties are registered only when the SDK core is initialised;
        // without it, events carry no client-info super properties from this step.
        if (AdapterUtil.isSdkCoreInit()) {
            AdapterUtil.sharingData.deviceId = AdapterUtil.sdkCore!!.clientInfo.deviceId
            try {
                val json = JSONObject()
                json.put("device_id", AdapterUtil.sdkCore!!.clientInfo.deviceId)
                json.put("game_code", AdapterUtil.sdkCore!!.clientInfo.gameCode)
                json.put("sCode", AdapterUtil.sdkCore!!.clientInfo.sCode)
                json.put("region_code", AdapterUtil.sdkCore!!.clientInfo.regionCode)
                json.put("package_name", AdapterUtil.sdkCore!!.clientInfo.packageName)
                json.put("sdk_version", AdapterUtil.sdkCore!!.clientInfo.sdkVersion)
                json.put("os", AdapterUtil.sdkCore!!.clientInfo.os)
                json.put("device_brand", AdapterUtil.sdkCore!!.clientInfo.deviceBrand)
                json.put("client_build_version", AdapterUtil.sdkCore!!.clientInfo.clientBuildVersion)
                json.put("game_lang", AdapterUtil.sdkCore!!.clientInfo.gameLanguage)
                TDAnalytics.setSuperProperties(json)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // TDStrategy
        val tdSettings = TDSettings()
        tdSettings.appId = appId
        tdSettings.serverUrl = serverUrl
        // The strategy module gets its own settings, with the same app ID and server URL as
        // analytics.
        TDApp.init(application, tdSettings)
        mdebug("TDStrategy 初始化结果: 成功");

        TDStrategy.setTriggerListener { result ->
            mdebug("触发了 TDStrategy.setTriggerListener： " + result.content);
            // The message dialog is shown only when a current activity is set; otherwise the
            // trigger is just logged.
            if (AdapterUtil.isInitCurrentActivity()) {
                DialogUtil.showMessageDialog(result);
            }
        }
        // 开启第三方数据共享
        TDAnalytics.enableThirdPartySharing(4)

    }
}

/*
 * Application subclass that sets the SDK up at process start. It first sets the shared application
 * and activity tracking, then storage, then the GameContext core with addresses and an AppInfo,
 * then the payment handler, and last the third-party SDKs. Order matters here: bundled settings
 * load through AdapterUtil.application, and the device id reads and writes GameContext.settings,
 * so both must be set before AppInfo is built.
 */
package com.ralledor.sdk.utils

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Build
import com.ralledor.core.GameContext
import com.ralledor.core.entities.AppInfo
import com.ralledor.sdk.entity.PackageSettings
import com.ralledor.sdk.pament.InAppBilling
import com.ralledor.sdk.service.FirebaseSdkService
import com.ralledor.sdk.utils.other.AdjustUtil
import com.ralledor.sdk.utils.other.FlexionSdkUtils
import com.ralledor.sdk.utils.other.KakaoUtil
import com.ralledor.sdk.utils.other.SobotUtil
import com.ralledor.sdk.utils.other.TDUtil
import com.tencent.mmkv.MMKV
import java.util.Locale

/**
 * SDK 的 Application: 启动时准备存储、SDK 核心和支付, 并初始化第三方 SDK
 */
open class NovaApplication : Application() {

    companion object {
        /**
         * 默认的 MMKV 实例; 为 null 时存储改用 SharedPreferences
         */
        var mmkvDefault: MMKV? = null

        const val SDK_VERSION = "6.5.7"
    }

    override fun onCreate() {
        super.onCreate()
        AdapterUtil.application = this
        ActivityUtil.init(this)
        // MMKV.initialize has to run before defaultMMKV.
        MMKV.initialize(this)
        mmkvDefault = MMKV.defaultMMKV()
        GameContext.settings = PersistentMutableKVStorage()

        // SDK 核心: 服务器地址和应用信息来自随应用发布的设置
        GameContext.apiBaseUrl = PackageSettings.get("apiBaseUrl")
        // An unset partnerBaseUrl reads as an empty string and is stored as null.
        GameContext.partnerBaseUrl = PackageSettings.get("partnerBaseUrl").ifEmpty { null }
        // debug comes from the FLAG_DEBUGGABLE bit of the installed app, and a null versionName
        // becomes an empty string.
        GameContext.setAppInfo(
            AppInfo(
                gameCode = PackageSettings.get("gameCode"),
                deviceId = DeviceInfoUtil.getDeviceId(),
                packageName = packageName,
                sdkVersion = SDK_VERSION,
                sCode = PackageSettings.get("sCode"),
                regionCode = Locale.getDefault().country,
                deviceBrand = Build.BRAND,
                clientBuildVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "",
                gameLanguage = GameContext.locale.lang,
                debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            )
        )
        AdapterUtil.sdkCore = GameContext
        // onAppStart runs on the new handler before it is assigned.
        AdapterUtil.paymentHandler = InAppBilling().also { it.onAppStart() }

        // 第三方 SDK, 设置中没有 key 的跳过
        TDUtil.init(this)
        AdjustUtil.init(this, GameContext.isDebug())
        KakaoUtil.init(this)
        SobotUtil.init(this)
        FlexionSdkUtils.init(this)
        FirebaseSdkService.getAdIDbyCoroutine(this)
        FirebaseSdkService.getPushToken()
    }
}

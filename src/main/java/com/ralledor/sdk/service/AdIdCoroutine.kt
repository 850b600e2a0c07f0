/*
 * Reads the advertising id through Google Play services and stores it in the system properties;
 * any Exception only logs a warning.
 */
package com.ralledor.sdk.service

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.ralledor.core.GameContext
import com.ralledor.core.logging.mwarning

/**
 * 读取广告 ID (不在主线程调用), 保存到系统属性 "adId"
 */
suspend fun adIdCoroutine(context: Context) {
    try {
        GameContext.systemPropertyStore["adId"] = AdvertisingIdClient.getAdvertisingIdInfo(context).id
    } catch (e: Exception) {
        mwarning("FirebaseSdk", "获取广告 ID 失败: $e")
    }
}

/*
 * Gives a stable device id: a random UUID made on first use and then kept in GameContext.settings.
 */
package com.ralledor.sdk.utils

import com.ralledor.core.GameContext
import java.util.UUID

object DeviceInfoUtil {
    /**
     * 设备 ID: 第一次读取时生成, 保存在持久化存储中
     */
    fun getDeviceId(): String {
        val saved = GameContext.settings["deviceId"]
        if (saved.isNotEmpty()) return saved
        return UUID.randomUUID().toString().also { GameContext.settings["deviceId"] = it }
    }
}

package com.ralledor.sdk.entity

/**
 * 与第三方 SDK 共享的数据: ThinkingData 的 distinct id 和时区偏移 (小时), 设备 ID
 */
class SharingData {
    var tdDistinctId = ""
    var zoneOffset = 0.0
    var deviceId = ""
}

package com.ralledor.sdk.entity

import com.ralledor.sdk.utils.AdapterUtil
import java.util.Properties

/**
 * 随应用发布的设置 (assets/package_settings.properties): 服务器地址、游戏和商店代码、第三方 SDK 的 key
 */
object PackageSettings {
    val values: Properties by lazy {
        Properties().apply { AdapterUtil.application.assets.open("package_settings.properties").use { load(it) } }
    }

    /**
     * @return key 对应的设置, 没有时为空字符串
     */
    fun get(key: String): String = values.getProperty(key, "")
}

package com.ralledor.sdk.utils

import android.app.Application
import com.ralledor.core.GameContext
import com.tencent.mmkv.MMKV

/**
 * SDK 的 Application: 启动时准备存储
 */
open class NovaApplication : Application() {

    companion object {
        /**
         * 默认的 MMKV 实例; 为 null 时存储改用 SharedPreferences
         */
        var mmkvDefault: MMKV? = null
    }

    override fun onCreate() {
        super.onCreate()
        AdapterUtil.application = this
        MMKV.initialize(this)
        mmkvDefault = MMKV.defaultMMKV()
        GameContext.settings = PersistentMutableKVStorage()
    }
}

/*
 * Starts the optional Flexion integration by reflection, only when the store code is "flexion" and
 * the Flexion class is present.
 */
package com.ralledor.sdk.utils.other

import android.content.Context

import com.ralledor.core.logging.mdebug
import com.ralledor.core.utils.Promise
import com.ralledor.sdk.entity.PackageSettings

object FlexionSdkUtils {

    /**
     * 检查是否集成了 flexion 相关的 SDK, 且当前渠道为 flexion，返回实例
     */
    private fun isAvailable(): Any? {
        val sCode = PackageSettings.get("sCode")
        // Any other store code, including an empty one, ends the check here.
        if("flexion" != sCode){
            mdebug("FlexionSdkUtils -> isAvailable: Not Flexion app, appCode: $sCode")
            return null
        }
        // Reflection lets this build without the Flexion module; a missing class just gives null.
        if(com.ralledor.sdk.utils.ClazzUtil.checkClazz("com.ralledor.sdk.flexion.FlexionSdk")){
            return com.ralledor.sdk.utils.ClazzUtil.invokeClass("com.ralledor.sdk.flexion.FlexionSdk")
        }
        return null
    }

    /**
     * Flexion 相关的 SDK 初始化
     */
    fun init(context: Context): Promise<Unit>? {
        if(isAvailable() != null){
            // Returns null when the integration is unavailable, so callers must handle a null
            // promise.
            return com.ralledor.sdk.utils.ClazzUtil.invokeStaticMethod("com.ralledor.sdk.flexion.FlexionSdk", "init", arrayOf(context), arrayOf(Context::class.java)) as Promise<Unit>?
        }
        return null
    }
}

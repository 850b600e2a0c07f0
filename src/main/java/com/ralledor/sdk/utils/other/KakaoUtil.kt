/*
 * Initialises the Kakao SDK only when a Kakao app key is configured and the Kakao SDK class is
 * present.
 */
package com.ralledor.sdk.utils.other

import android.app.Application

import com.kakao.sdk.common.KakaoSdk
import com.ralledor.sdk.entity.PackageSettings
import com.ralledor.sdk.utils.ClazzUtil

object KakaoUtil {

    fun init(application: Application) {
        val appKey = PackageSettings.get("kakaoAppKey")
        if(appKey.isEmpty()){
            return
        }
        if(ClazzUtil.checkClazz("com.kakao.sdk.common.KakaoSdk")) {
            KakaoSdk.init(application, appKey)
        }
    }
}

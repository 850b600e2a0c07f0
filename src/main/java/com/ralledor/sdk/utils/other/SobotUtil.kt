/*
 * Sets up the Sobot customer-service SDK when an app key is configured, and can open the
 * customer-service screen right away.
 */
package com.ralledor.sdk.utils.other

import android.app.Application

import com.facebook.drawee.backends.pipeline.Fresco
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.entity.PackageSettings
import com.sobot.chat.ZCSobotApi
import com.sobot.chat.api.apiUtils.SobotBaseUrl

object SobotUtil {

    fun init(application: Application, isNowShow: Boolean = false, isDebug: Boolean = false){
        val appKey = PackageSettings.get("sobotAppKey")
        if(appKey.isEmpty()){
            return
        }

        // The API host is set before `initSobotSDK`; an empty `sobotHost` setting is passed
        // through unchanged.
        SobotBaseUrl.setApi_Host(PackageSettings.get("sobotHost"));
        ZCSobotApi.setSwitchMarkStatus(8, true);
        // Fresco is started here before the chat SDK is initialised.
        Fresco.initialize(application);
        ZCSobotApi.initSobotSDK(application, appKey, "");
        ZCSobotApi.setShowDebug(isDebug);
        // The customer-service screen opens only after all setup above has run.
        if(isNowShow){
            NovaKit.showCustomerService();
        }
    }

}

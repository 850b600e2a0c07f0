/*
 * Opens the Sobot customer-service chat over the front activity, keyed by the bundled sobotAppKey
 * setting. It needs a created activity, as currentActivity is lateinit.
 */
package com.ralledor.sdk

import com.ralledor.sdk.entity.PackageSettings
import com.ralledor.sdk.utils.ActivityUtil
import com.sobot.chat.ZCSobotApi
import com.sobot.chat.api.model.Information

object NovaKit {
    /**
     * 在当前 Activity 上打开客服 (Sobot)
     */
    fun showCustomerService() {
        val info = Information()
        info.setApp_key(PackageSettings.get("sobotAppKey"))
        ZCSobotApi.openZCChat(ActivityUtil.currentActivity, info)
    }
}

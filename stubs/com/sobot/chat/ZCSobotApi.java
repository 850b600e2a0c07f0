// Plain stand-in for the Sobot customer-service chat SDK: it keeps its app key; there is no chat screen, and the
// display settings are taken and ignored.
package com.sobot.chat;

import android.content.Context;

import com.sobot.chat.api.model.Information;

public class ZCSobotApi {
    public static String appKey;

    public static void initSobotSDK(Context context, String appkey, String partnerid) {
        appKey = appkey;
    }

    public static void setSwitchMarkStatus(int mark, boolean status) {
    }

    public static void setShowDebug(Boolean debug) {
    }

    public static void openZCChat(Context context, Information info) {
    }
}

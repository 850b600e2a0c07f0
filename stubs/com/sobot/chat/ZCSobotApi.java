// Plain stand-in for the Sobot customer-service chat SDK: it keeps its app key and the chats it was asked to open
// (no chat screen); the display settings are taken and ignored.
package com.sobot.chat;

import android.content.Context;

import com.sobot.chat.api.model.Information;

import java.util.ArrayList;
import java.util.List;

public class ZCSobotApi {
    public static String appKey;
    public static final List<Information> openedChats = new ArrayList<>();

    public static void initSobotSDK(Context context, String appkey, String partnerid) {
        appKey = appkey;
    }

    public static void setSwitchMarkStatus(int mark, boolean status) {
    }

    public static void setShowDebug(Boolean debug) {
    }

    public static void openZCChat(Context context, Information info) {
        openedChats.add(info);
    }
}

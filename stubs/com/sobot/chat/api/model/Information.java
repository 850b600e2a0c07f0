// Plain stand-in for the Sobot chat SDK's chat settings: the app key.
package com.sobot.chat.api.model;

public class Information {
    private String appKey;

    public void setApp_key(String appKey) {
        this.appKey = appKey;
    }
}

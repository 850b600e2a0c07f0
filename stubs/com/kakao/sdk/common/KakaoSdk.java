// Plain stand-in for the Kakao SDK: init keeps the app key.
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    public static String appKey;

    public static void init(Context context, String appKey) {
        KakaoSdk.appKey = appKey;
    }
}

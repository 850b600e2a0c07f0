/*
 * Static ad facade whose readiness checks always return true and whose play methods only log. It
 * also holds one AdCallBack and one AdShow, each replaced by its setter.
 */
package com.ralrirex;

public class AdManager {

    public static boolean isInsertAdReadyCall() {
            return true;
    }

    public static boolean isRewardedAdReadyCall() {
            return true;
    }

    public static AdCallBack adCallBack;

    public static void playRewardAD() {
        Logger.log("playRewardAD");
    }

    public static void playInsertAD() {
        Logger.log("playInsertAD");
    }

    public static AdShow adShow;

    public static void setAdCallBack(AdCallBack callBack) {
        adCallBack = callBack;
    }

    public static void setAdShow(AdShow show) {
        adShow = show;
    }
}

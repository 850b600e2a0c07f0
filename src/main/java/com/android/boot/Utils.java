package com.android.boot;

import android.app.Activity;

/**
 * Shared state of the mod: the game's main activity, which the ad results reach through
 * sendUnityMessage, and the in-memory values that SharePreferenceUtil hands to the game.
 */
public class Utils {
    public static Activity mainActivity;

    public static int IAPType;
    public static int Ad_VOUCHER;
    public static int CashAmounat;
}

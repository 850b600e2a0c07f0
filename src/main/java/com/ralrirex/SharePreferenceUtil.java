/*
 * Static helper over one private SharedPreferences file, with ad-removal and voucher values kept
 * in it. init must run first, because every getter and setter except getInt(key, defValue)
 * dereferences the fields that init sets.
 */
package com.ralrirex;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.boot.Utils;

public class SharePreferenceUtil {

    private static final String name = "xx_sp_mod_plugin";
    private static final String KEY_REMOVE_ADS = "removeAds";
    private static final String KEY_AD_VOUCHER = "mod_ad_voucher";

    private static SharedPreferences mSharedPreferences = null;
    private static SharedPreferences.Editor mEditor = null;

    /**
     * Opens the preference file and keeps a single Editor that all setters reuse; calling init
     * again replaces both.
     */
    public static void init(Context context) {

        mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    public static String getString(String key) {
        return mSharedPreferences.getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return mSharedPreferences.getString(key, defValue);
    }

    public static void setString(String key, String value) {
        // apply() writes to disk in the background, but the getters here see the new value right
        // away.
        mEditor.putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value).apply();
    }

    public static long getLong(String key) {
        return mSharedPreferences.getLong(key, 0);
    }

    public static long getLong(String key, long defValue) {
        return mSharedPreferences.getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        mEditor.putLong(key, value).apply();
    }

    public static int getInt(String key) {
        return mSharedPreferences.getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        // This null check lets isRemoveAds return false before init instead of throwing.
        if (mSharedPreferences == null)
            return defValue;
        return mSharedPreferences.getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        mEditor.putInt(key, value).apply();
    }

    public static boolean isRemoveAds() {
        return getInt(KEY_REMOVE_ADS, 0) == 1;
    }

    public static void removeAds() {
        setInt(KEY_REMOVE_ADS, 1);
    }

    /**
     * Reads the voucher count with a default of 0 and stores it minus one with no lower bound, so
     * an unset or zero count becomes -1.
     */
    public static void Subtract_One() {
        int amount = getInt(KEY_AD_VOUCHER, 0);
        setInt(KEY_AD_VOUCHER, amount - 1);
    }

    /**
     * These three readers return values held in Utils fields, not values stored in these
     * preferences.
     */
    public static int CheckIAPType()
    {
        return Utils.IAPType;
    }


    public static int Get_AD_VOUCHER_Amount()
    {
        return Utils.Ad_VOUCHER;
    }

    public static int GetCashAmount()
    {
        return Utils.CashAmounat;
    }
}

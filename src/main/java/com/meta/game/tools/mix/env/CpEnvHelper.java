/*
 * Reads the current runtime environment (test, pre-release or online) from a content provider in
 * the host app. queryEnvBundle picks the provider authority from the sandbox root reported by
 * StorageRoot. When that call throws, it falls back to the fixed ENV_URI. getEnv and getEnvName
 * call it with different method names and turn a missing answer into the online default.
 * getEnvName falls back to getEnv, so one call can query the provider twice.
 */
package com.meta.game.tools.mix.env;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.meta.game.tools.mix.support.LogUtils;
import com.meta.game.tools.mix.support.StorageRoot;
import com.meta.game.tools.mix.support.StringDecoder;

/**
 * 环境变量获取
 */
public final class CpEnvHelper {

    // 宿主的包名
    public static final String HOST_PACKAGE = StringDecoder.decode("Y29tLm1ldGEuYm94");
    // 默认的Provider URI（查询失败时使用）
    public static final Uri ENV_URI = Uri.parse("content://com.meta.mgsipchost.provider.CpEnvProvider");

    /**
     * 获取当前环境的 code
     * 0: 测试环境
     * 1: 预发环境
     * 2: 线上环境
     *
     * @param context 上下文
     * @return 环境code
     */
    public static int getEnv(Context context) {
        // Only the application context is checked for null; the query itself uses the caller's
        // context.
        final Context appContext = context.getApplicationContext();
        final int defaultEnv = 2;
        if (appContext == null) {
            return defaultEnv;
        }

        final Bundle result = queryEnvBundle(context, "getCurrentEnv");
        // A null Bundle or a missing currentEnv key both give 2, the online code.
        final int envCode = result == null ? defaultEnv : result.getInt("currentEnv", defaultEnv);
        LogUtils.debug("envCode=" + envCode);
        return envCode;
    }

    /**
     * 获取当前环境的名字
     * test: 测试环境
     * pre: 预发环境
     * online: 线上环境
     *
     * @param context 上下文
     * @return 环境名字
     */
    public static String getEnvName(Context context) {
        final Context appContext = context.getApplicationContext();
        final String defaultEnv = "online";
        if (appContext == null) {
            return defaultEnv;
        }

        final Bundle result = queryEnvBundle(context, "getCurrentEnvironment");
        // Reads the same currentEnv key as getEnv, but as a string from a different provider
        // method; a missing key becomes empty and takes the code path below.
        final String envName = result == null ? "" : result.getString("currentEnv", "");
        if (TextUtils.isEmpty(envName)) {
            LogUtils.debug("getCurrentEnvString 取不到环境，读取code的方式");
            // This is a second provider call; any code outside 0 to 2 maps to online.
            switch (getEnv(context)) {
                case 0:
                    return "test";
                case 1:
                    return "pre";
                case 2:
                    return "online";
                default:
                    return defaultEnv;
            }
        } else {
            return envName;
        }
    }

    /**
     * 尝试多种方式获取 Bundle 数据
     *
     * @param context 上下文
     * @param method 标识获取什么数据
     * @return Bundle
     */
    public static Bundle queryEnvBundle(Context context, String method) {
        Bundle result = null;
        if (context == null) {
            return result;
        }

        try {
            // 方法1：通过沙盒根目录确定宿主包名，构建Provider URI并获取结果数据
            final String rootName = StorageRoot.getRoot(context);
            // When the sandbox root equals the app's own package name, the fixed HOST_PACKAGE is
            // used. Otherwise the root directory name is taken as the host package, so root x.y
            // gives authority x.y.provider.CpEnvProvider.
            final String hostPackage = context.getPackageName().equals(rootName) ? HOST_PACKAGE : rootName;
            final Uri providerUri = Uri.parse(String.format("content://%s.provider.CpEnvProvider", hostPackage));
            // Only a thrown exception, such as an authority no provider answers, leads to the
            // fallback; a null return from call is passed back unchanged.
            result = context.getContentResolver().call(providerUri, method, null, null);
        } catch (Exception e) {
            // 方法2：使用默认的Provider URI获取结果数据
            result = queryEnvBundleFallback(context, method);
        }
        return result;
    }

    /**
     * 使用默认的Provider URI获取结果数据
     *
     * @param context 上下文
     * @param method 标识获取什么数据
     * @return Bundle
     */
    public static Bundle queryEnvBundleFallback(Context context, String method) {
        Bundle result = null;
        try {
            // Any failure here is swallowed and yields null, which getEnv and getEnvName treat as
            // the online default.
            result = context.getContentResolver().call(ENV_URI, method, null, null);
        } catch (Exception ignored) {
        }
        return result;
    }

}

/*
 * Works out the sandbox root name from the app's cache path and caches it along with a sandbox
 * flag. resolveRoot does the work once and stores both static fields; getRoot and isInSandbox only
 * read them. isInSandbox reports false until some call has resolved the root.
 */
package com.meta.game.tools.mix.support;

import android.content.Context;
import android.text.TextUtils;

/**
 * 沙盒根目录解析
 */
public final class StorageRoot {

    // 缓存路径的第一种前缀
    public static final String PRIMARY_PREFIX = StringDecoder.decode("L2RhdGEvZGF0YS8=");
    // 缓存路径的第二种前缀
    public static final String SECONDARY_PREFIX = StringDecoder.decode("L2RhdGEvdXNlci8wLw==");
    // 判断当前环境是否是沙盒
    public static boolean inSandbox = false;
    // 当前沙盒根目录缓存值
    public static String cachedRoot = null;

    /**
     * 解析沙盒根目录
     *
     * @param context 上下文
     * @return 当前沙盒根目录缓存值
     */
    public static String resolveRoot(Context context) {
        // 优先返回缓存值
        if (cachedRoot != null) return cachedRoot;

        // Only the cache directory path is inspected; the prefix it starts with decides how the
        // root name is cut out.
        String cachePath = context.getCacheDir().getAbsolutePath();

        // 存储路径不同，嵌套沙盒根目录不同
        if (cachePath != null && cachePath.contains("l/d")) {
            // The flag is set before extraction and cleared below if no name is found.
            inSandbox = true;
            if (cachePath.startsWith(PRIMARY_PREFIX)) {
                cachedRoot = extractRootName(cachePath, PRIMARY_PREFIX);
            } else if (cachePath.startsWith(SECONDARY_PREFIX)) {
                cachedRoot = extractRootName(cachePath, SECONDARY_PREFIX);
            }

            // 如果获取失败，兜底直接使用当前包名返回
            if (TextUtils.isEmpty(cachedRoot)) {
                // Neither prefix matched, or the first segment was empty, so the app is treated as
                // not sandboxed.
                inSandbox = false;
                // 正常根目录（未嵌套沙盒）
                cachedRoot = context.getPackageName();
            }
        } else {
            // 未嵌套沙盒的，正常返回
            inSandbox = false;
            // 正常根目录（未嵌套沙盒）
            cachedRoot = context.getPackageName();
        }

        return cachedRoot;
    }

    /**
     * 获取沙盒根目录缓存值
     *
     * @param context 上下文
     * @return 当前沙盒根目录缓存值
     */
    public static String getRoot(Context context) {
        if (cachedRoot == null || cachedRoot.isEmpty()) {
            // The first call fills both cachedRoot and inSandbox as a side effect.
            cachedRoot = resolveRoot(context);
        }
        return cachedRoot;
    }

    /**
     * 去掉前缀后取路径的第一段
     *
     * @param path 路径
     * @param prefix 路径前缀
     * @return 路径第一段
     */
    public static String extractRootName(String path, String prefix) {
        // replace removes every occurrence of the prefix, and the text up to the next slash is
        // kept: with prefix /a/, the path /a/b/c gives b.
        return path.replace(prefix, "").split("/")[0];
    }

    /**
     * 判断当前环境是否是沙盒
     *
     * @return 当前环境是否是沙盒
     */
    public static boolean isInSandbox() {
        return inSandbox;
    }
}

/*
 * Reads the root view of every window this process has added, by reflection on the hidden
 * WindowManagerGlobal singleton, and returns a copied list, or null when any step fails.
 */
package com.meta.game.tools.mix.support;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 当前进程已添加窗口的根视图
 */
public final class WindowViews {

    /**
     * 读取 WindowManagerGlobal 持有的根视图
     *
     * @return 根视图列表，读取失败时为 null
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<View> getRootViews() {
        try {
            final Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            final Object global = globalClass.getMethod("getInstance").invoke(null);
            final Field viewsField = globalClass.getDeclaredField("mViews");
            // mViews is private, so its access must be opened before the read.
            viewsField.setAccessible(true);
            return new ArrayList<>((List<View>) viewsField.get(global));
        } catch (Throwable e) {
            LogUtils.debug(e);
            return null;
        }
    }
}

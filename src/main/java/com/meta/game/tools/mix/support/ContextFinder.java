/*
 * Finds a Context by scanning the window root views and caches it for sandboxed runs. findContext
 * matches a root view by its string form or by its context's string form, and returns the context
 * of that view's first child. getContext2 holds the result in a weak reference, so a released or
 * missing context is searched for again. getContext2 needs StorageRoot.resolveRoot to have run
 * first, because it checks the sandbox flag that call sets.
 */
package com.meta.game.tools.mix.support;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ContextFinder {

    // 用于识别目标窗口的标记
    public static final String VIEW_MARKER = StringDecoder.decode("UXVpdEdhbWVGbG9hdFZpZXc=");
    public static final String HOST_PACKAGE = StringDecoder.decode("Y29tLm1ldGEuYm94");

    public WeakReference<Context> contextRef;

    public static ContextFinder getInstance() {
        return Holder.getInstance();
    }

    public static class Holder {

        /**
         * The holder class keeps one shared instance, created when Holder is first loaded.
         */
        public static final ContextFinder INSTANCE = new ContextFinder();

        public static ContextFinder getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 从窗口根视图中查找目标 Context
     */
    public final Context findContext() {
        // Any Throwable thrown while reading the views ends the search with null.
        try {
            final ArrayList<View> attachedDecorViews = WindowViews.getRootViews();

            if (attachedDecorViews == null) {
                return null;
            } else {
                for (View decorView : attachedDecorViews) {
                    final Context ctx = decorView.getContext();
                    // Either test selects the view; a selected view with no children is skipped
                    // and the scan goes on.
                    if (decorView.toString().contains(VIEW_MARKER)
                        || (ctx != null && ctx.toString().startsWith(HOST_PACKAGE))) {

                        List<View> childrenList = childrenOf(decorView);
                        if (!childrenList.isEmpty()) {
                            return childrenList.get(0).getContext();
                        }
                    }
                }

                return null;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * 仅在沙盒环境下查找并缓存 Context
     *
     * @return Context
     */
    public Context getContext2() {
        // The flag stays false until StorageRoot.resolveRoot has run, so earlier calls always
        // return null.
        if (!StorageRoot.isInSandbox())
            return null;

        if (contextRef == null || contextRef.get() == null) {
            // A null result is also wrapped, so the next call searches again.
            contextRef = new WeakReference<Context>(findContext());
        }
        return contextRef.get();
    }

    public final List<View> childrenOf(View parent) {
        List<View> list = new ArrayList<>();

        if (parent instanceof ViewGroup) {
            final ViewGroup root = (ViewGroup) parent;
            for (int i = 0; i < root.getChildCount(); ++i) {
                list.add(root.getChildAt(i));
            }
        }

        return list;
    }
}

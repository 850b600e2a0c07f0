/*
 * Listener receiving a list of ModuleBean records or a Throwable.
 */
package com.teltavel.controller.callback;

import com.teltavel.controller.bean.ModuleBean;

import java.util.List;

public interface OnModuleCallBack {
    void onError(Throwable error);

    void onResult(List<ModuleBean> list);
}

/*
 * Receives the result of getConfig: either the parsed response or a failure message.
 */
package com.meta.game.tools.control.callback;

import com.meta.game.tools.control.model.ConfigResponse;

/**
 * 配置请求回调
 */
public interface ConfigCallback {

    void onSuccess(ConfigResponse configResponse);

    void onFailure(String message);
}

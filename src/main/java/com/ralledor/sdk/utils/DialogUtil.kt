/*
 * Shows a ThinkingData strategy result as a plain alert on the front activity, with title and
 * message taken from its content.
 */
package com.ralledor.sdk.utils

import android.app.AlertDialog
import cn.thinkingdata.strategy.core.result.TDStrategyResult
import com.ralledor.sdk.R

/**
 * 在当前 Activity 上显示的提示框
 */
object DialogUtil {
    /**
     * 显示策略结果 content 中的 title 和 message, 带一个确定按钮
     */
    fun showMessageDialog(result: TDStrategyResult) {
        // optString gives an empty string for a missing key, and the null listener makes OK just
        // dismiss.
        AlertDialog.Builder(ActivityUtil.currentActivity)
            .setTitle(result.content.optString("title"))
            .setMessage(result.content.optString("message"))
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}

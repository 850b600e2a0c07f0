/*
 * Shows a modal alert over the front activity with optional retry and close buttons, each handing
 * the dialog to its callback.
 */
package com.ralledor.sdk.pament

import android.app.AlertDialog
import android.content.DialogInterface
import com.ralledor.sdk.utils.ActivityUtil

/**
 * 在当前 Activity 上显示支付提示框; 按钮文字为 0 时不显示该按钮
 */
fun showDialogCoroutine(retryText: Int, closeText: Int, contentText: Int, retryClick: (AlertDialog) -> Unit, closeClick: (AlertDialog) -> Unit) {
    val activity = ActivityUtil.currentActivity
    // It is not cancelable, so back or an outside tap cannot close it; only the buttons can.
    val dialog = AlertDialog.Builder(activity).setMessage(contentText).setCancelable(false).create()
    if (retryText != 0) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(retryText)) { _, _ -> retryClick(dialog) }
    }
    if (closeText != 0) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(closeText)) { _, _ -> closeClick(dialog) }
    }
    dialog.show()
}

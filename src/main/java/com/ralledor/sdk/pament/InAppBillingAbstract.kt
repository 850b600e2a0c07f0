/*
 * Base for in-app billing handlers. It hands back a purchase promise that a subclass must assign,
 * and it shows retry/close dialogs that settle a caller's promise. Each notice method passes two
 * click callbacks and three string resource ids to showDialog, which launches showDialogCoroutine
 * on the main dispatcher. The user's click dismisses the dialog and then resolves or rejects the
 * given promise.
 */
package com.ralledor.sdk.pament

import android.app.AlertDialog
import com.ralledor.core.logging.mdebug
import com.ralledor.core.payment.PaymentHandlerInterface
import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.utils.ActivityUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class InAppBillingAbstract : PaymentHandlerInterface {
    val productCacheInfo = mutableMapOf<String, ProductInfo>()

    /**
     * Empty by default, so subclasses override it only when they need start-up work.
     */
    open fun onAppStart() {

    }

    // 启动支付的时候, 使用这个promise返回支付结果
    lateinit var startPurchasePromise : Promise<PayOrder>


    /**
     * The order is ignored and the shared promise is returned. startPurchasePromise must be
     * assigned before this call, or Kotlin throws UninitializedPropertyAccessException;
     * isStartPurchaseInitialized lets callers check this first.
     */
    override fun startPurchase(order: PayOrder): PromiseInterface<PayOrder> {
        return startPurchasePromise
    }

    /**
     * 将文本中的 XXXX 替换为 orderText
     */
    private fun replaceOrderText(textId: Int, orderText: String): String {
        // Every occurrence of XXXX is replaced. For example, "Order XXXX failed" with "A1" gives
        // "Order A1 failed", and text without XXXX comes back unchanged.
        var orderNoticeText = ActivityUtil.currentActivity.getString(textId)

        if(orderNoticeText.contains("XXXX")) {
            orderNoticeText = orderNoticeText.replace("XXXX", orderText)
        }

        return orderNoticeText
    }


    private fun showDialog(retryClick: (AlertDialog) -> Unit, closeClick: (AlertDialog) -> Unit, retryText: Int, closeText: Int, contentText: Int){

        mdebug("Billing showDialog ${ActivityUtil.currentActivity}")
        // A new main-dispatcher scope is made per call, so the dialog is built on the UI thread
        // even when the caller runs elsewhere. That scope is not tied to any lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            showDialogCoroutine(retryText, closeText, contentText, retryClick = retryClick, closeClick = closeClick)
        }
    }

    /**
     * 订单验证失败提示, 重试时 resolve, 关闭时 reject
     */
    fun verifyOrder(p: Promise<Unit>){
        // Retry resolves with Unit, and close rejects with a "User cancel" Throwable. Both paths
        // dismiss the dialog before settling the promise.
        showDialog(retryClick  = {
            it.dismiss()
            p.resolve(Unit)
        }, closeClick = {
            it.dismiss()
            p.reject(Throwable("User cancel"))
        }, R.string.try_again, R.string.close, R.string.verification_failed)
    }

    /**
     * 订单状态异常提示, 重试时 resolve, 关闭时 reject
     */
    fun checkDelivery(p: Promise<Unit>){
        showDialog(retryClick  = {
            it.dismiss()
            p.resolve(Unit)
        }, closeClick = {
            it.dismiss()
            p.reject(Throwable("User cancel"))
        }, R.string.try_again, R.string.close, R.string.order_status_error)
    }

    /**
     * 订单待处理提示
     */
    fun pendingNotice(p: Promise<Unit>){
        // The callbacks match the other notices, but the retry button uses the ok text and 0 is
        // passed as the close text id.
        showDialog(retryClick  = {
            it.dismiss()
            p.resolve(Unit)
        }, closeClick = {
            it.dismiss()
            p.reject(Throwable("User cancel"))
        }, R.string.ok, 0, R.string.payment_notice8)
    }


    val isStartPurchaseInitialized: Boolean
            get() {
                return ::startPurchasePromise.isInitialized
            }

}

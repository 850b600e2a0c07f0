/*
 * Payment handler that runs a store purchase for the order's product on the front activity. It
 * settles a promise from the store's paid flag: resolved with the order, or rejected when unpaid.
 */
package com.ralledor.sdk.pament

import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.utils.ActivityUtil
import stub.billing.StoreBilling

/**
 * SDK 的支付: 通过商店的支付服务购买, 付款后 resolve, 未付款时 reject
 */
class InAppBilling : InAppBillingAbstract() {
    private val store = StoreBilling()

    override fun startPurchase(order: PayOrder): PromiseInterface<PayOrder> {
        val promise = Promise<PayOrder>()
        // The same promise is also held in the inherited startPurchasePromise.
        startPurchasePromise = promise
        store.purchase(ActivityUtil.currentActivity, order.productId) { _, paid ->
            if (paid) promise.resolve(order) else promise.reject(Throwable("User cancel"))
        }
        return super.startPurchase(order)
    }
}

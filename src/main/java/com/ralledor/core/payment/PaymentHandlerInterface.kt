package com.ralledor.core.payment

import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.utils.PromiseInterface

/**
 * A store's purchase flow: the promise resolves with the order once it is paid.
 */
interface PaymentHandlerInterface {
    fun startPurchase(order: PayOrder): PromiseInterface<PayOrder>
}

/*
 * Plain value types for an order and for the product it buys.
 */
package com.ralledor.core.payment.entities

data class PayOrder(val orderId: String, val productId: String)

data class ProductInfo(val productId: String)

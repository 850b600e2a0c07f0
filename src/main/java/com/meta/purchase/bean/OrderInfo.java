package com.meta.purchase.bean;

/**
 * A pay order of the signed-in user. State: 0 awaiting its pay result, 2 paid and awaiting upload, 3 uploaded.
 */
public class OrderInfo {

    private final String orderId;
    private volatile int state;

    public OrderInfo(String orderId, int state) {
        this.orderId = orderId;
        this.state = state;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}

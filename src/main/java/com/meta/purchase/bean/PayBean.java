package com.meta.purchase.bean;

import java.util.List;

/**
 * The billing service's answer to a pay query: the state of each order asked for (1 paid).
 */
public class PayBean {

    private final List<Item> items;

    public PayBean(List<Item> items) {
        this.items = items;
    }

    public Item findItem(String orderId) {
        for (Item item : items) {
            if (item.orderId.equals(orderId)) {
                return item;
            }
        }
        return null;
    }

    public static class Item {
        private final String orderId;
        private final int state;

        public Item(String orderId, int state) {
            this.orderId = orderId;
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }
}

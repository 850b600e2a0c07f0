// Plain stand-in for the billing service behind the pickle pay layer: it keeps each user's orders and answers
// every order unpaid; only a test's own call to setPaid marks one paid. It records the orders uploaded to it.
package com.meta.android.mpg.payment;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetaPayApi {

    public static final int STATE_UNPAID = 0;
    public static final int STATE_PAID = 1;

    private static final Map<String, List<String>> orders = new ConcurrentHashMap<>();
    private static final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    public static final List<String> uploadedOrders = new CopyOnWriteArrayList<>();

    public static void placeOrder(String userId, String orderId) {
        orders.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>()).add(orderId);
    }

    public static void setPaid(String orderId) {
        paidOrders.add(orderId);
    }

    public static List<String> getOrders(String userId) {
        return orders.getOrDefault(userId, List.of());
    }

    public static int getPayState(String orderId) {
        return paidOrders.contains(orderId) ? STATE_PAID : STATE_UNPAID;
    }

    public static void uploadOrder(String userId, String orderId) {
        uploadedOrders.add(userId + "/" + orderId);
    }
}

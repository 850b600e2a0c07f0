/*
 * Keeps one shared instance with the signed-in user and their pay orders, and moves each order
 * through its states. loadOrders adds unknown ids from the billing service at state 0, and
 * updateOrder sets a state. getUploadOrders picks orders at state 2, and uploadSuccessOrder
 * uploads one and marks it 3. userInfo must be set before orders load or upload.
 */
package com.meta.purchase;

import android.app.Activity;

import com.meta.android.mpg.account.MetaAccountApi;
import com.meta.android.mpg.account.model.UserInfo;
import com.meta.android.mpg.payment.MetaPayApi;
import com.meta.game.tools.control.model.ConfigRequest;
import com.meta.purchase.bean.OrderInfo;
import com.meta.purchase.bean.PayBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pickle.purchase.LocationConfigCallback;
import pickle.purchase.OrderListCallback;
import pickle.purchase.PayCallback;
import pickle.purchase.PurchaseLoginCallback;
import pickle.purchase.PurchaseUtils;

/**
 * The pickle pay layer over the billing service: the signed-in user, their orders and the order upload.
 */
public class PicklePaySDK {

    private static final PicklePaySDK INSTANCE = new PicklePaySDK();

    public UserInfo userInfo;
    /**
     * CopyOnWriteArrayList lets the loops here walk a snapshot while another thread adds orders.
     */
    private final List<OrderInfo> orders = new CopyOnWriteArrayList<>();

    public static PicklePaySDK getInstance() {
        return INSTANCE;
    }

    /**
     * The pay layer's start, run with the game activity: looks up the pay lock (with the location) and logs in;
     * a successful login starts PurchaseResponseService.
     */
    public void init(Activity activity) {
        // Requests the mod_pay_lock config key under the game's package name.
        ConfigRequest request = new ConfigRequest(activity.getPackageName(), Collections.singletonList("mod_pay_lock"));
        PurchaseUtils.requestLocation(new LocationConfigCallback(request, activity.getApplicationContext()));
        MetaAccountApi.login(activity, new PurchaseLoginCallback(this, activity));
    }

    /**
     * Loads the signed-in user's orders from the billing service; orders already known keep their state.
     */
    public void loadOrders(OrderListCallback callback) {
        // Without a signed-in user, the callback gets false and a null list.
        if (userInfo == null) {
            callback.onOrdersLoaded(false, null);
            return;
        }
        // Unknown ids join at state 0; known orders keep their state, and orders the service no
        // longer lists stay. The callback gets a copy.
        for (String orderId : MetaPayApi.getOrders(userInfo.getUid())) {
            if (findOrder(orderId) == null) {
                orders.add(new OrderInfo(orderId, 0));
            }
        }
        callback.onOrdersLoaded(true, new ArrayList<>(orders));
    }

    public void queryPay(String orderId, PayCallback callback) {
        // Calls the billing service synchronously and answers with a one-item PayBean.
        int state = MetaPayApi.getPayState(orderId);
        callback.onPayResult(new PayBean(Collections.singletonList(new PayBean.Item(orderId, state))));
    }

    public void updateOrder(int state, String orderId) {
        // An unknown id is ignored.
        OrderInfo order = findOrder(orderId);
        if (order != null) {
            order.setState(state);
        }
    }

    public List<OrderInfo> getUploadOrders() {
        List<OrderInfo> uploadOrders = new ArrayList<>();
        for (OrderInfo order : orders) {
            if (order.getState() == 2) {
                uploadOrders.add(order);
            }
        }
        return uploadOrders;
    }

    public void uploadSuccessOrder(OrderInfo order) {
        // userInfo must be non-null; the state becomes 3 only after uploadOrder returns without
        // throwing.
        MetaPayApi.uploadOrder(userInfo.getUid(), order.getOrderId());
        order.setState(3);
    }

    private OrderInfo findOrder(String orderId) {
        for (OrderInfo order : orders) {
            if (order.getOrderId().equals(orderId)) {
                return order;
            }
        }
        return null;
    }
}

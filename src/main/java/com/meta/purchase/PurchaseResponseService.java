/*
 * Runs order checks in the background. Creation posts UploadOrdersTask once to the main-thread
 * handler, and every start command reloads the orders and queries the pay result of each one still
 * at state 0.
 */
package com.meta.purchase;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.meta.purchase.bean.OrderInfo;

import pickle.purchase.OrderPayCallback;
import pickle.purchase.UploadOrdersTask;

/**
 * Started after login: hands the pay result of each order awaiting one to OrderPayCallback, and keeps
 * UploadOrdersTask running on its handler.
 */
public class PurchaseResponseService extends Service {

    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        handler.post(new UploadOrdersTask(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final PicklePaySDK sdk = PicklePaySDK.getInstance();
        sdk.loadOrders((success, list) -> {
            if (!success) {
                return;
            }
            for (OrderInfo order : list) {
                if (order.getState() == 0) {
                    sdk.queryPay(order.getOrderId(), new OrderPayCallback(this, order));
                }
            }
        });
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is only started.
        return null;
    }
}

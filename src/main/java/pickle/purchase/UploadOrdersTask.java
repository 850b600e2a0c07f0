/*
 * Uploads every order returned by getUploadOrders, then reposts itself on the service's handler so
 * the upload repeats in a loop.
 */
package pickle.purchase;

import com.meta.purchase.PicklePaySDK;
import com.meta.purchase.PurchaseResponseService;
import com.meta.purchase.bean.OrderInfo;

import java.util.List;

public class UploadOrdersTask implements Runnable {

    public final PurchaseResponseService service;

    public UploadOrdersTask(PurchaseResponseService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Any error is swallowed so the repost below still runs and the loop keeps going.
        try {
            List<OrderInfo> orders = PicklePaySDK.getInstance().getUploadOrders();
            if (orders != null) {
                for (OrderInfo order : orders) {
                    PicklePaySDK.getInstance().uploadSuccessOrder(order);

                }

            }
        } catch (Throwable throwable) {
        }
        // re-run every 5 seconds
        this.service.handler.postDelayed(this, 5000);
    }
}

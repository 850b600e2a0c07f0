/*
 * Reacts to a payment result for one order: when the result's entry for that order has state 1, it
 * asks the pay SDK to update the order with status 2. A cancellation does nothing.
 */
package pickle.purchase;

import com.meta.purchase.PicklePaySDK;
import com.meta.purchase.PurchaseResponseService;
import com.meta.purchase.bean.OrderInfo;
import com.meta.purchase.bean.PayBean;

public class OrderPayCallback implements PayCallback {
    public final OrderInfo order;

    public OrderPayCallback(PurchaseResponseService purchaseResponseService, OrderInfo order) {
        this.order = order;
    }

    @Override
    public void onPayResult(PayBean payBean) {
        if (payBean.findItem(order.getOrderId()).getState() == 1) {
            PicklePaySDK.getInstance().updateOrder(2, order.getOrderId());
        }

    }

    @Override
    public void onPayCancelled() {

    }
}

/*
 * Callback contract reporting whether loading orders succeeded, with the order list.
 */
package pickle.purchase;

import com.meta.purchase.bean.OrderInfo;

import java.util.List;

public interface OrderListCallback {

    void onOrdersLoaded(boolean success, List<OrderInfo> list);
}

/*
 * Callback contract for a payment, reporting its result or a cancellation.
 */
package pickle.purchase;

import com.meta.purchase.bean.PayBean;

public interface PayCallback {

    void onPayResult(PayBean payBean);

    void onPayCancelled();
}

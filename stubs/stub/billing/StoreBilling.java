// Plain stand-in for the app store's billing service: every purchase answers unpaid; only a test's own call
// (setPaidForTest) makes it answer paid.
package stub.billing;

import android.app.Activity;

public class StoreBilling {

    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    private static boolean paid;

    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(productId, paid);
    }
}

/*
 * Reads the config service's answer, finds the mod_pay_lock entry and stores its outcome in the
 * shared PurchaseUtils.hit flag; failures and non-ok responses leave the flag unchanged.
 */
package pickle.purchase;

import android.content.Context;

import com.meta.game.tools.control.callback.ConfigCallback;
import com.meta.game.tools.control.model.ConfigResponse;
import com.meta.game.tools.control.model.ResultInfo;

public final class PayLockConfigCallback implements ConfigCallback {

    public final Context context;

    public PayLockConfigCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(ConfigResponse configResponse) {
        if (configResponse.isOk()) {
            for (ResultInfo result : configResponse.getData().getResults()) {
                if ("mod_pay_lock".equals(result.getKey())) {
                    String banPkgLis = (String) result.getParams().get("banPkgList");
                    boolean inBanList = PurchaseUtils.isAnyPackageInstalled(context, banPkgLis);

                    PurchaseLog.log("isInBanList = " + inBanList);
                    // True when the server marks the entry hit (isHit 1) or any banPkgList package
                    // is installed; isHit 0 with none installed gives false.
                    PurchaseUtils.setHit(result.getIsHit() == 1 || inBanList);
                    PurchaseLog.log("isHit = " + PurchaseUtils.hit);
                }

            }
        }
    }

    @Override
    public void onFailure(String s) {

    }
}

/*
 * Handles the account login result: on success it stores the user info on the pay SDK instance and
 * starts PurchaseResponseService from the given activity; on failure it only logs the code and
 * message.
 */
package pickle.purchase;

import android.app.Activity;
import android.content.Intent;

import com.meta.android.mpg.account.callback.LoginResultCallback;
import com.meta.android.mpg.account.model.UserInfo;
import com.meta.purchase.PicklePaySDK;
import com.meta.purchase.PurchaseResponseService;

public class PurchaseLoginCallback implements LoginResultCallback {

    public final PicklePaySDK sdk;
    public final Activity activity;

    public PurchaseLoginCallback(PicklePaySDK sdk, Activity activity) {
        this.sdk = sdk;
        this.activity = activity;
    }


    @Override
    public void loginSuccess(UserInfo userInfo) {
        // Set first, so the user is already on the SDK when the service is started.
        this.sdk.userInfo = userInfo;
        Intent intent = new Intent(activity, PurchaseResponseService.class);
        activity.startService(intent);

    }

    @Override
    public void loginFail(int code, String message) {
        PurchaseLog.log("登录失败:" + code + "  " + message);
    }
}

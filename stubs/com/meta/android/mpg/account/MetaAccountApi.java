// Plain stand-in for the Meta account SDK's login: there is no account service here; login answers with the
// user held in signedInUser, or fails when nobody is signed in.
package com.meta.android.mpg.account;

import android.app.Activity;

import com.meta.android.mpg.account.callback.LoginResultCallback;
import com.meta.android.mpg.account.model.UserInfo;

public class MetaAccountApi {

    public static final int CODE_NOT_SIGNED_IN = 1001;
    public static UserInfo signedInUser;

    public static void login(Activity activity, LoginResultCallback callback) {
        UserInfo user = signedInUser;
        if (user != null) {
            callback.loginSuccess(user);
        } else {
            callback.loginFail(CODE_NOT_SIGNED_IN, "not signed in");
        }
    }
}

// Plain stand-in for the Meta account SDK's signed-in user.
package com.meta.android.mpg.account.model;

public class UserInfo {
    private final String uid;

    public UserInfo(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}

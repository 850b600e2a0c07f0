/*
 * Callbacks for reward, insert and unreward events, plus a hook taking a version code and info
 * text.
 */
package com.ralrirex;

public interface AdCallBack {
    void rewardCallBack();
    void insertCallBack();
    void unRewardCallBack();

    void hookVersion(int code,String info);
}

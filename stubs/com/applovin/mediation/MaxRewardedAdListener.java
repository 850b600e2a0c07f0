// Stand-in for AppLovin MAX's rewarded ad listener: the fullscreen events and the reward.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}

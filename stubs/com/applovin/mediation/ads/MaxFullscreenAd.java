// Plain stand-in for what AppLovin MAX's fullscreen ads share (no such class in MAX): a load fills on the main
// thread unless the ad unit id is empty; one ad is on screen at a time, and close() is the user closing it.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public abstract class MaxFullscreenAd {
    /** The ad on screen, if any. */
    public static MaxFullscreenAd showing;

    private final MaxAd ad;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    MaxFullscreenAd(String adUnitId) {
        ad = new MaxAd(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (ad.getAdUnitId().isEmpty()) {
                listener.onAdLoadFailed(ad.getAdUnitId(), new MaxError(204, "No fill"));
            } else {
                ready = true;
                listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    void show() {
        if (showing != null) {
            listener.onAdDisplayFailed(ad, new MaxError(-23, "Another fullscreen ad is showing"));
            return;
        }
        ready = false;
        showing = this;
        listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }

    /** The user closes this ad; a rewarded ad watched to the end rewards first. */
    public void close(boolean watchedToEnd) {
        showing = null;
        if (watchedToEnd && listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward(0, ""));
        }
        listener.onAdHidden(ad);
    }

    public void destroy() {
        ready = false;
        listener = null;
        revenueListener = null;
    }
}

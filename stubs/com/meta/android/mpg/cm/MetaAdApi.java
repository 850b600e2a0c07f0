// Plain stand-in for the Meta ad SDK: there is no ad network here, so it answers nothing; it keeps each request's
// callback and placement so that whoever plays the network can answer through them.
package com.meta.android.mpg.cm;

import android.content.Context;

import com.meta.android.mpg.cm.api.IAdCallback;
import com.meta.android.mpg.cm.api.InitCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetaAdApi {

    private static final MetaAdApi INSTANCE = new MetaAdApi();

    public InitCallback initCallback;
    public int initCount;
    public final List<Integer> requestedPlacements = new CopyOnWriteArrayList<>();
    public IAdCallback adCallback;

    public static MetaAdApi get() {
        return INSTANCE;
    }

    public void init(Context context, String appKey, InitCallback callback) {
        initCount++;
        initCallback = callback;
    }

    public void showVideoAd(int placementId, IAdCallback.IVideoIAdCallback callback) {
        requestedPlacements.add(placementId);
        adCallback = callback;
    }

    public void showInterstitialAd(int placementId, IAdCallback callback) {
        requestedPlacements.add(placementId);
        adCallback = callback;
    }
}

/*
 * Wraps the MetaAdApi ad SDK in static calls. init starts the SDK with App.application and
 * Id.appKey, and the show methods request video or interstitial ads on slot ids taken from Id.
 * Most results only go to Logger. The exception is showReward, which relays failure, close and
 * reward to the game by reflectively calling sendUnityMessage on Utils.mainActivity. showFull adds
 * per-type cooldowns kept in static boolean flags that delayed Handler tasks reset. Because new
 * Handler() binds to the calling thread's Looper, init and showFull must be called on a thread
 * that has one.
 */
package com.ralrirex;

import android.os.Handler;

import com.android.boot.App;
import com.android.boot.Utils;
import com.meta.android.mpg.cm.MetaAdApi;
import com.meta.android.mpg.cm.api.IAdCallback;
import com.meta.android.mpg.cm.api.InitCallback;

import java.lang.reflect.Method;

public class MySdk {

    public static void init() {
        // Passes the application context and app key. Success only logs and sets no flag, so
        // nothing here records whether init has finished.
        MetaAdApi.get().init(App.application, Id.appKey, new InitCallback() {
            @Override
            public void onInitSuccess() {
                Logger.log("onInitSuccess");
            }
            @Override
            public void onInitFailed(int code, String message) {
                Logger.log("onInitFailed：" + code + "|---|：" + message);
                // Only error code 10001 triggers a retry: init runs again 6000 ms later, and this
                // repeats each time the same code comes back. Any other failure code is logged and
                // dropped.
                if (code == 10001) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MySdk.init();
                        }
                    }, 6000);
                }
            }
        });
    }

    public static void showReward() {

        Logger.log("showReward233");

        // Requests a video ad on the Id.reward slot. The game learns the outcome only through the
        // sendUnityMessage calls in the callbacks below.
        MetaAdApi.get().showVideoAd(Id.reward, new IAdCallback.IVideoIAdCallback() {
            @Override
            public void onAdShow() {
                Logger.log("onAdShow");
            }
            @Override
            public void onAdShowFailed(int code, String message) {
                Logger.log("onAdShowFailed：" + code + "|---|：" + message);

                // Any exception from the lookup or the call is caught and printed, including a
                // null Utils.mainActivity, and the game then receives no message.
                try {
                    com.android.boot.Logger.log("Utils-showVideoAd");
                    // 使用 getDeclaredMethod 来获取方法（包括私有方法）
                    Method method = Utils.mainActivity.getClass().getDeclaredMethod("sendUnityMessage", String.class);
                    // 设置方法为可访问，以避免访问权限错误
                    method.setAccessible(true);
                    // 调用方法
                    method.invoke(Utils.mainActivity, "OnVideoAdFailed");


                } catch (Exception e) {
                    e.printStackTrace();
                }




            }

            @Override
            public void onAdClick() {
                Logger.log("onAdClick");
            }
            @Override
            public void onAdClose() {
                Logger.log("onAdClose");

                // Closing the ad sends OnVideoAdFailed, the same message as a show failure. A
                // reward is reported separately, by onAdReward.
                try {
                    com.android.boot.Logger.log("Utils-showVideoAd");
                    // 使用 getDeclaredMethod 来获取方法（包括私有方法）
                    Method method = Utils.mainActivity.getClass().getDeclaredMethod("sendUnityMessage", String.class);
                    // 设置方法为可访问，以避免访问权限错误
                    method.setAccessible(true);
                    // 调用方法
                    method.invoke(Utils.mainActivity, "OnVideoAdFailed");


                } catch (Exception e) {
                    e.printStackTrace();
                }



            }
            @Override
            public void onAdClickSkip() {
                Logger.log("onAdClickSkip");
            }
            @Override
            public void onAdReward() {
                Logger.log("onAdReward");
                // The only place in this class that sends OnVideoAdSuccess, so the game's reward
                // depends on the SDK calling onAdReward.
                try {
                    com.android.boot.Logger.log("Utils-showVideoAd");
                    // 使用 getDeclaredMethod 来获取方法（包括私有方法）
                    Method method = Utils.mainActivity.getClass().getDeclaredMethod("sendUnityMessage", String.class);
                    // 设置方法为可访问，以避免访问权限错误
                    method.setAccessible(true);
                    // 调用方法
                    method.invoke(Utils.mainActivity, "OnVideoAdSuccess");


                } catch (Exception e) {
                    e.printStackTrace();
                }




            }
            // This close variant only logs, so the rewarded flag reaches the game only through
            // onAdReward above.
            @Override
            public void onAdClose(Boolean rewarded) {
                Logger.log("onAdClose：" + rewarded);
            }
        });
    }

    /**
     * Cooldown gates for showFull, one per type. true means that type may show; showFull clears
     * the flag, and a delayed Handler task sets it back.
     */
    public static boolean showChange = true;
    public static boolean showNext = true;
    public static boolean showPause = true;
    public static boolean showBack = true;
    public static boolean showContinue = true;

    /**
     * Gates a fullscreen video by type. Types 1, 3, 4 and 5 lock for 120000 ms (2 * 60 * 1000) and
     * type 2 for 90000 ms; while a type is locked, the call returns without showing. Any other
     * type value passes every gate and always requests an ad. Example: showFull(2) at 0 s shows
     * and locks, a second call at 60 s returns early, and a call at 95 s shows again.
     */
    public static void showFull(int type) {
        // 每种类型展示后会锁定一段时间，期间该类型不再展示


        if (type == 1)
        {
            if (!showBack)
            {
                return;
            }
            // The flag is cleared before the ad is requested, so a failed or unfilled show still
            // starts the cooldown.
            showBack = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBack = true;
                }
            }, 2 * 60 * 1000);
        }

        if (type == 2)
        {
            if (!showPause)
            {
                return;
            }
            showPause = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPause = true;
                }
            }, 90 * 1000);
        }

        if (type == 3)
        {
            if (!showContinue)
            {
                return;
            }

            showContinue = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContinue = true;
                }
            }, 2 * 60 * 1000);
        }

        if (type == 4)
        {
            if (!showChange)
            {
                return;
            }

            showChange = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showChange = true;
                }
            }, 2 * 60 * 1000);
        }

        if (type == 5)
        {
            if (!showNext)
            {
                return;
            }

            showNext = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNext = true;
                }
            }, 2 * 60 * 1000);
        }

        // Reached only when the type's gate was open. The callbacks only log, so the game gets no
        // result from this ad.
        MetaAdApi.get().showVideoAd(Id.fullscreen, new IAdCallback.IVideoIAdCallback() {
            @Override
            public void onAdShow() {
                Logger.log("onAdShow");
            }
            @Override
            public void onAdShowFailed(int code, String message) {
                Logger.log("onAdShowFailed：" + code + "|---|：" + message);
            }
            @Override
            public void onAdClick() {
                Logger.log("onAdClick");
            }
            @Override
            public void onAdClose() {
                Logger.log("onAdClose");
            }
            @Override
            public void onAdClickSkip() {
                Logger.log("onAdClickSkip");
            }
            @Override
            public void onAdReward() {
                Logger.log("onAdReward");
            }
            @Override
            public void onAdClose(Boolean rewarded) {
                Logger.log("onAdClose：" + rewarded);
            }
        });
    }

    /**
     * Shows an interstitial on the Id.insert slot with no cooldown, and reports nothing back
     * beyond logging.
     */
    public static void showInsert() {
        MetaAdApi.get().showInterstitialAd(Id.insert, new IAdCallback() {
            @Override
            public void onAdShow() {
                Logger.log("onAdShow");
            }
            @Override
            public void onAdShowFailed(int code, String message) {
                Logger.log("onAdShowFailed：" + code + "|---|：" + message);
            }
            @Override
            public void onAdClick() {
                Logger.log("onAdClick");
            }
            @Override
            public void onAdClose() {
                Logger.log("onAdClose");

            }
        });
    }

    /**
     * Same fullscreen video as showFull, but with no gate and no flag change, so each call
     * requests an ad.
     */
    public static void showTimerFull() {

        MetaAdApi.get().showVideoAd(Id.fullscreen, new IAdCallback.IVideoIAdCallback() {
            @Override
            public void onAdShow() {
                Logger.log("onAdShow");
            }
            @Override
            public void onAdShowFailed(int code, String message) {
                Logger.log("onAdShowFailed：" + code + "|---|：" + message);
            }
            @Override
            public void onAdClick() {
                Logger.log("onAdClick");
            }
            @Override
            public void onAdClose() {
                Logger.log("onAdClose");
            }
            @Override
            public void onAdClickSkip() {
                Logger.log("onAdClickSkip");
            }
            @Override
            public void onAdReward() {
                Logger.log("onAdReward");
            }
            @Override
            public void onAdClose(Boolean rewarded) {
                Logger.log("onAdClose：" + rewarded);
            }
        });

    }


    /**
     * Plays the Id.reward video as showReward does, but every callback only logs, so no reward or
     * failure message reaches the game.
     */
    public static void showTimerReward() {

        MetaAdApi.get().showVideoAd(Id.reward, new IAdCallback.IVideoIAdCallback() {
            @Override
            public void onAdShow() {
                Logger.log("onAdShow");
            }
            @Override
            public void onAdShowFailed(int code, String message) {
                Logger.log("onAdShowFailed：" + code + "|---|：" + message);
            }
            @Override
            public void onAdClick() {
                Logger.log("onAdClick");
            }
            @Override
            public void onAdClose() {
                Logger.log("onAdClose");
            }
            @Override
            public void onAdClickSkip() {
                Logger.log("onAdClickSkip");
            }
            @Override
            public void onAdReward() {
                Logger.log("onAdReward");
            }
            @Override
            public void onAdClose(Boolean rewarded) {
                Logger.log("onAdClose：" + rewarded);
            }
        });

    }

}

/*
 * Wraps the HJAdsSdk behind one shared instance. init configures and starts the SDK once, and
 * showRewardVideo shows a ready reward video or loads one that shows itself when loaded.
 * loadInterstitial and showInterstitial keep one interstitial object that reloads itself after
 * each close. The SDK listeners then update the click flags and source fields, send load, click,
 * close and other events to AdStatsReporter.reportWithLocal, and call the caller's callbacks.
 * Reward state is reset after every close or error so the next show loads afresh, while the
 * interstitial object and its callbacks persist, and the init, load and show methods catch
 * Throwable and show a Toast rather than throw.
 */
package com.fenmenix.train.dj.qsk.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hzhj.openads.HJAdsSdk;
import com.hzhj.openads.HJAdsSdkInterstitial;
import com.hzhj.openads.HJAdsSdkReward;
import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkInterstitialListener;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.listener.OnAdsSdkListener;
import com.hzhj.openads.req.HJInterstitialAdRequest;
import com.hzhj.openads.req.HJRewardAdRequest;
import com.mobads.vivatb.WMNetworkConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 广告 SDK 封装类
 *
 * 支持：激励视频、插屏广告
 */
public class AdManager {

    private static final String TAG = "AdManager";
    private static AdManager instance;

    // ---------- 私有成员 ----------
    private boolean initialized = false;

    /**
     * Non-null from the start of a reward load until its close, load error or play error resets
     * it; showRewardVideo shows it if ready and otherwise starts a new load, which replaces it.
     */
    private HJAdsSdkReward rewardAd;
    private HJAdsSdkInterstitial interstitialAd;
    // 插屏广告所属的页面和用户
    private Activity interstitialActivity;
    /**
     * Together with interstitialActivity, the Activity and user that the current interstitialAd
     * and its listener were built with; loadInterstitial compares the next call against this pair
     * to decide whether to rebuild.
     */
    private String interstitialUserId;

    /**
     * Holds one caller at a time: each showRewardVideo call replaces it, so an earlier caller
     * whose ad has not closed gets no further callback. Every reward close and error path clears
     * it after notifying.
     */
    private AdRewardCallback rewardCallback;

    // 当前广告来源标识（用于埋点区分前置网络）
    private String currentRewardSource = "unknown";
    /**
     * As detectAdSource returns "unknown" on every path, both source fields hold "unknown" in all
     * cases, and the events reported with them carry that source.
     */
    private String currentInterstitialSource = "unknown";

    // 插屏点击去重：点击时记录，关闭时只回调一次点击
    private boolean interstitialClickClaimed = false;

    /** 插屏是否已被点击 */
    private boolean interstitialClicked = false;

    // 插屏回调
    private OnInterstitialClickCallback interstitialClickCallback;
    /**
     * Each of these two callbacks is a single slot kept until its setter replaces it, so it
     * outlives any one ad and fires on every later interstitial close that reaches it.
     */
    private OnInterstitialClosedCallback interstitialClosedCallback;

    // ---------- 回调接口 ----------
    public interface AdRewardCallback {
        void onRewardEarned();
        void onAdClosed();
    }

    public interface OnInterstitialClickCallback {
        void onInterstitialClicked();
    }

    public interface OnInterstitialClosedCallback {
        void onInterstitialClosed();
    }

    // ---------- 单例 ----------
    public static AdManager getInstance() {
        // Created on the first call and then returned by every later call.
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    // ---------- 初始化 ----------
    public void init(Context context) {
        // initialized turns true only after startWithAppId returns. A throw anywhere leaves it
        // false, so a later init, including the ones loadInterstitial and showInterstitial make,
        // runs the whole setup again.
        if (initialized) {
            return;
        }

        try {
            HJAdsSdk sdk = HJAdsSdk.sharedAds();
            sdk.setSupportMultiProcess(false);
            sdk.setAdult(true);
            sdk.setDebugEnable(true);
            sdk.setPersonalizedAdvertisingOn(true);

            // ========== 配置前置网络（穿山甲 adnId=22） ==========
            try {
                // The network config has its own try, so a failure there only logs a warning and
                // startup still reaches startWithAppId; the config is registered before the SDK
                // starts.
                WMNetworkConfig.Builder builder = new WMNetworkConfig.Builder();

                String csjAppId = "";
                if (!TextUtils.isEmpty(csjAppId)) {
                    builder.addInitConfig(new WMNetworkConfig.WMAdnInit() {
                        @Override
                        public int getAdnId() {
                            return 22;
                        }

                        @Override
                        public String getAppId() {
                            return csjAppId;
                        }

                        @Override
                        public String getAppKey() {
                            return "";
                        }
                    });
                }

                // The listener only logs each of its three callbacks.
                sdk.setInitNetworkConfig(builder.build(), new OnAdsSdkListener() {
                    @Override
                    public void onNetworkInitBefore22() {
                        Log.d(TAG, "onNetworkInitBefore22");
                    }

                    @Override
                    public void onNetworkInitBefore30() {
                        Log.d(TAG, "onNetworkInitBefore30");
                    }

                    @Override
                    public void onNetworkInitBefore19() {
                        Log.d(TAG, "onNetworkInitBefore19");
                    }
                });

                Log.i(TAG, "前置网络配置完成");
            } catch (Throwable t) {
                Log.w(TAG, "前置网络配置失败（非致命）", t);
            }

            // startWithAppId takes the Application, so any Context is reduced to its application
            // context; if that is not an Application the cast throws ClassCastException, which the
            // outer catch handles.
            Application app = (Application) context.getApplicationContext();
            sdk.startWithAppId(app, AdConfig.APP_ID);
            initialized = true;
            Log.i(TAG, "广告SDK初始化成功");
        } catch (Throwable e) {
            initialized = false;
            Log.e(TAG, "广告SDK初始化失败", e);
            Toast.makeText(context, "广告 SDK 初始化失败", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------- 广告来源检测 ----------
    /**
     * 通过反射打印广告对象中与来源相关的字段（adn / source / network / platform），
     * 便于调试；目前始终返回 "unknown"。
     *
     * @param ad 广告对象（HJAdsSdkReward / HJAdsSdkInterstitial）
     * @return "unknown"
     */
    public static String detectAdSource(Object ad) {
        // Only fields declared on the object's own class are read, not inherited ones. If
        // setAccessible or get throws on any field, the scan ends in the catch, and the result is
        // the same either way.
        if (ad == null) return "unknown";
        try {
            // 尝试通过反射查找 SDK 内部字段来判断来源
            Field[] fields = ad.getClass().getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                String name = f.getName().toLowerCase();
                if (name.contains("adn") || name.contains("source") ||
                    name.contains("network") || name.contains("platform")) {
                    Object val = f.get(ad);
                    Log.d(TAG, "广告对象字段: " + f.getName() + " = " + val);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "获取广告来源失败", t);
        }
        return "unknown";
    }

    // ---------- 激励视频 ----------
    private void loadRewardVideo(final Activity activity, final String userId, final boolean autoShowWhenLoaded) {
        // Each call builds a fresh request, listener and HJAdsSdkReward. The listener captures
        // activity and userId, but reads rewardAd and rewardCallback from the fields as they stand
        // when each event arrives.
        try {
            HJRewardAdRequest reqParams = new HJRewardAdRequest(
                    AdConfig.REWARD_VIDEO_AD_ID, userId, null);

            HJOnAdsSdkRewardListener listener = new HJOnAdsSdkRewardListener() {
                @Override
                public void onVideoAdLoadSuccess(String placementid) {
                    // rewardAd here is the field, assigned below before loadAd runs, so it refers
                    // to the object being loaded unless a newer load has replaced it.
                    currentRewardSource = detectAdSource(rewardAd);
                    Log.i(TAG, "激励视频加载成功 [来源:" + currentRewardSource + "]");

                    AdStatsReporter.reportWithLocal(activity, "reward",
                            currentRewardSource, "load", userId);

                    // With autoShowWhenLoaded the ad shows as soon as it loads, passing the user
                    // ID in the option map; showRewardVideo is the only caller and always passes
                    // true.
                    if (autoShowWhenLoaded && rewardAd != null && rewardAd.isReady()) {
                        HashMap<String, String> option = new HashMap<>();
                        option.put("userId", userId);
                        rewardAd.show(activity, option);
                    }
                }

                @Override
                public void onVideoAdPlayEnd() {
                    Log.i(TAG, "激励视频播放结束 [来源:" + currentRewardSource + "]");
                }

                @Override
                public void onVideoAdPlayStart() {
                    Log.i(TAG, "激励视频开始播放 [来源:" + currentRewardSource + "]");

                    AdStatsReporter.reportWithLocal(activity, "reward",
                            currentRewardSource, "show", userId);
                }

                @Override
                public void onVideoAdClicked() {
                    Log.i(TAG, "激励视频被点击 [来源:" + currentRewardSource + "]");

                    AdStatsReporter.reportWithLocal(activity, "reward",
                            currentRewardSource, "click", userId);
                }

                @Override
                public void onVideoRewarded(String placementid, HJRewardVerify rewardVerify) {
                    Log.i(TAG, "激励视频发放奖励 [来源:" + currentRewardSource + "]");

                    AdStatsReporter.reportWithLocal(activity, "reward",
                            currentRewardSource, "complete", userId);

                    // The reward is granted when no verify object arrives or it reports isReward,
                    // and "complete" is reported before this check. For example, a verify with
                    // isReward false reports complete and calls no onRewardEarned, while the
                    // caller still gets onAdClosed when the ad closes.
                    if (rewardCallback != null && (rewardVerify == null || rewardVerify.isReward())) {
                        rewardCallback.onRewardEarned();
                    }
                }

                @Override
                public void onVideoAdClosed() {
                    Log.i(TAG, "激励视频关闭 [来源:" + currentRewardSource + "]");

                    AdStatsReporter.reportWithLocal(activity, "reward",
                            currentRewardSource, "close", userId);

                    // Closing notifies the caller, then drops the callback and the ad, so the next
                    // showRewardVideo starts a new load instead of reusing this object.
                    if (rewardCallback != null) {
                        rewardCallback.onAdClosed();
                    }
                    rewardCallback = null;
                    rewardAd = null;
                    currentRewardSource = "unknown";
                }

                @Override
                public void onVideoAdLoadError(HJAdError adError, String placementid) {
                    String msg = "激励视频加载失败：" + adError;
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    Log.e(TAG, msg);

                    AdStatsReporter.reportWithLocal(activity, "reward",
                            "unknown", "error", userId);

                    // The caller gets onAdClosed, as after a play error, so it is not left waiting.
                    if (rewardCallback != null) {
                        rewardCallback.onAdClosed();
                    }
                    rewardCallback = null;
                    rewardAd = null;
                    currentRewardSource = "unknown";
                }

                @Override
                public void onVideoAdPlayError(HJAdError adError, String placementid) {
                    // A play error reports no stats event, unlike a load error, but it ends the
                    // caller's wait with onAdClosed and resets the state the same way.
                    String msg = "激励视频播放失败：" + adError;
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    Log.e(TAG, msg);
                    if (rewardCallback != null) {
                        rewardCallback.onAdClosed();
                    }
                    rewardCallback = null;
                    rewardAd = null;
                    currentRewardSource = "unknown";
                }
            };

            rewardAd = new HJAdsSdkReward(activity, reqParams, listener);
            rewardAd.loadAd();

        } catch (Throwable e) {
            // Reached when building or starting the load throws; the stored callback, set by
            // showRewardVideo, is told the ad closed.
            Toast.makeText(activity, "激励视频暂不可用", Toast.LENGTH_SHORT).show();
            if (rewardCallback != null) {
                rewardCallback.onAdClosed();
            }
            rewardCallback = null;
            rewardAd = null;
            currentRewardSource = "unknown";
        }
    }

    /**
     * Unlike the interstitial methods, this does not call init.
     */
    public void showRewardVideo(final Activity activity,
                                final String userId,
                                final AdRewardCallback callback) {
        try {
            // The callback is stored before loading so the listener's reward and close events can
            // reach it; the catch below uses the parameter directly.
            this.rewardCallback = callback;

            if (rewardAd != null && rewardAd.isReady()) {
                HashMap<String, String> option = new HashMap<>();
                option.put("userId", userId);
                rewardAd.show(activity, option);
            } else {
                Toast.makeText(activity, "正在加载激励视频", Toast.LENGTH_SHORT).show();
                // When nothing is ready, a new load starts with auto-show, so the ad shows from
                // the load-success callback without a second call.
                loadRewardVideo(activity, userId, true);
            }
        } catch (Throwable e) {
            Toast.makeText(activity, "激励视频暂不可用", Toast.LENGTH_SHORT).show();
            callback.onAdClosed();
            rewardCallback = null;
            rewardAd = null;
            currentRewardSource = "unknown";
        }
    }

    // ---------- 插屏广告 ----------
    public void loadInterstitial(final Activity activity, final String userId) {
        try {
            // init returns at once after a success, so this call only matters when the SDK has not
            // started yet or an earlier start failed.
            init(activity);

            // The interstitial object is reused while the activity and userId stay the same. Its
            // listener keeps them, so another screen or user gets a new object.
            if (interstitialAd == null || interstitialActivity != activity
                    || !TextUtils.equals(interstitialUserId, userId)) {
                // The pair is stored before the new object is built, so later calls compare
                // against it. For example, a call from Activity A for "u1" followed by another
                // from A for "u1" reuses the object, while a later call from B builds a new one
                // whose listener reports with B.
                interstitialActivity = activity;
                interstitialUserId = userId;
                HJInterstitialAdRequest reqParams = new HJInterstitialAdRequest(
                        AdConfig.INTERSTITIAL_AD_ID, userId, null);

                HJOnAdsSdkInterstitialListener listener = new HJOnAdsSdkInterstitialListener() {
                    @Override
                    public void onInterstitialAdLoadSuccess(String placementid) {
                        // Each successful load resets both click flags, so every loaded ad starts
                        // unclicked and can produce one click callback.
                        currentInterstitialSource = detectAdSource(interstitialAd);
                        interstitialClickClaimed = false;
                        interstitialClicked = false;
                        Log.i(TAG, "插屏加载成功 [来源:" + currentInterstitialSource + "]");

                        AdStatsReporter.reportWithLocal(activity, "interstitial",
                                currentInterstitialSource, "load", userId);
                    }

                    @Override
                    public void onInterstitialAdPlayStart() {
                        Log.i(TAG, "插屏开始展示 [来源:" + currentInterstitialSource + "]");
                    }

                    @Override
                    public void onInterstitialAdPlayEnd() {
                        Log.i(TAG, "插屏播放结束 [来源:" + currentInterstitialSource + "]");
                    }

                    @Override
                    public void onInterstitialAdClicked() {
                        Log.i(TAG, "插屏被点击 [来源:" + currentInterstitialSource + "]");

                        AdStatsReporter.reportWithLocal(activity, "interstitial",
                                currentInterstitialSource, "click", userId);

                        // Only the flag is set here; the click callback waits until the close.
                        interstitialClicked = true;
                    }

                    @Override
                    public void onInterstitialAdClosed() {
                        Log.i(TAG, "插屏关闭 [来源:" + currentInterstitialSource + "]");

                        // 关闭时先上报展示，再上报关闭，最后回调可选的点击
                        AdStatsReporter.reportWithLocal(activity, "interstitial",
                                currentInterstitialSource, "show", userId);

                        // Because "show" is reported here rather than at play start, an ad that
                        // never closes adds no show count.
                        AdStatsReporter.reportWithLocal(activity, "interstitial",
                                currentInterstitialSource, "close", userId);

                        // For example, two clicks during one ad leave interstitialClicked true. On
                        // close the click callback fires once, and interstitialClickClaimed stays
                        // true until the next load success resets both flags.
                        if (interstitialClicked && !interstitialClickClaimed) {
                            interstitialClickClaimed = true;
                            if (interstitialClickCallback != null) {
                                interstitialClickCallback.onInterstitialClicked();
                            }
                        }
                        if (interstitialClosedCallback != null) {
                            interstitialClosedCallback.onInterstitialClosed();
                        }
                        // 广告关闭后预加载下一条广告，确保下次展示时有广告可用
                        if (interstitialAd != null) {
                            // The reload reuses the same object, so the next ad stays bound to the
                            // original Activity and user; its load success resets the click flags.
                            interstitialAd.loadAd();
                        }
                        currentInterstitialSource = "unknown";
                    }

                    @Override
                    public void onInterstitialAdLoadError(HJAdError adError, String placementid) {
                        // A load error reports "error" with an "unknown" source and starts no
                        // retry; the next load happens only when loadInterstitial or
                        // showInterstitial is called.
                        String msg = "插屏加载失败：" + adError;
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, msg);

                        AdStatsReporter.reportWithLocal(activity, "interstitial",
                                "unknown", "error", userId);

                        currentInterstitialSource = "unknown";
                    }

                    @Override
                    public void onInterstitialAdPlayError(HJAdError adError, String placementid) {
                        String msg = "插屏播放失败：" + adError;
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, msg);
                        // A play error neither reloads nor calls the closed callback, so a caller
                        // waiting on onInterstitialClosed hears nothing for this ad.
                        currentInterstitialSource = "unknown";
                    }
                };

                interstitialAd = new HJAdsSdkInterstitial(activity, reqParams, listener);
            }

            // loadAd runs on every call, whether the object was just built or reused.
            interstitialAd.loadAd();

        } catch (Throwable e) {
            Toast.makeText(activity, "插屏广告暂不可用", Toast.LENGTH_SHORT).show();
        }
    }

    public void showInterstitial(final Activity activity, final String userId) {
        try {
            init(activity);

            // show receives no Activity, so a ready ad built for another Activity or user is shown
            // as it is; only loadInterstitial rebuilds it.
            if (interstitialAd != null && interstitialAd.isReady()) {
                HashMap<String, String> option = new HashMap<>();
                option.put("userId", userId);
                option.put("scene", "test_interstitial");
                interstitialAd.show(option);
            } else {
                Toast.makeText(activity, "正在加载插屏广告，请稍后再试", Toast.LENGTH_SHORT).show();
                // This fallback load does not show the ad when it arrives; the caller must call
                // showInterstitial again.
                loadInterstitial(activity, userId);
            }
        } catch (Throwable e) {
            Toast.makeText(activity, "插屏广告暂不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One slot, replaced on each call; passing null stops click notifications.
     */
    public void setInterstitialClickCallback(OnInterstitialClickCallback callback) {
        this.interstitialClickCallback = callback;
    }

    public void setInterstitialClosedCallback(OnInterstitialClosedCallback callback) {
        this.interstitialClosedCallback = callback;
    }

    /**
     * 获取广告统计报告（方便外部调用）
     */
    public static String getStatsReport(Context context) {
        // Static, so it needs neither the instance nor init; the report comes entirely from
        // AdStatsReporter.
        return AdStatsReporter.getLocalStatsReport(context);
    }
}

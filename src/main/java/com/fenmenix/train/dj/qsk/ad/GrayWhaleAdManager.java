/*
 * Wraps one ad SDK behind a lazily created shared manager that shows rewarded videos and
 * interstitials and reports the outcomes to callers. In the rewarded flow, showRewardVideo stores
 * the caller's callback and shows a ready ad, or else loads one with auto-show. The listener built
 * in loadRewardVideo fires onRewardEarned when verification passes or is absent, and fires
 * onAdClosed on close, load error, play error or exception; it then clears both the callback and
 * the ad. In the interstitial flow, showInterstitial shows a ready ad or falls back to
 * loadInterstitial, which reuses the instance for the same activity and userId and reloads it
 * after each close. Both interstitial entry points call init first.
 */
package com.fenmenix.train.dj.qsk.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.hzhj.openads.HJAdsSdk;
import com.hzhj.openads.HJAdsSdkInterstitial;
import com.hzhj.openads.HJAdsSdkReward;
import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkInterstitialListener;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJInterstitialAdRequest;
import com.hzhj.openads.req.HJRewardAdRequest;

import java.util.HashMap;

public class GrayWhaleAdManager {

    /**
     * Set by the first getInstance call and then returned to every later caller, so all fields
     * below are shared by every user of this manager.
     */
    private static GrayWhaleAdManager instance;
    /**
     * Becomes true only after startWithAppId returns without throwing; a failure leaves it false,
     * so the next init call tries the whole setup again.
     */
    private boolean initialized = false;
    private HJAdsSdkInterstitial interstitialAd;
    /**
     * Together with interstitialUserId, records which activity and userId the current
     * interstitialAd was built for, so loadInterstitial can decide whether to reuse it.
     */
    private Activity interstitialActivity;
    private String interstitialUserId;
    /**
     * Null when no rewarded ad is pending; every close and failure path resets it, so the next
     * showRewardVideo after a finished ad starts a new load.
     */
    private HJAdsSdkReward rewardAd;
    /**
     * Replaced on each showRewardVideo call, so a second call before the first ad ends sends the
     * remaining events to the newer callback.
     */
    private AdRewardCallback rewardCallback; // 当前激励视频回调

    public static GrayWhaleAdManager getInstance() {
        if (instance == null) {
            instance = new GrayWhaleAdManager();
        }
        return instance;
    }

    /** 初始化广告 SDK */
    public void init(Context context) {
        // After a successful start, repeat calls return at once, which lets the interstitial
        // methods call init before every operation.
        if (initialized) return;
        try {
            HJAdsSdk sdk = HJAdsSdk.sharedAds();
            sdk.setAdult(true);
            sdk.setPersonalizedAdvertisingOn(true);
            sdk.setDebugEnable(false); // 测试时可开启日志
            // Any Context works here because only its application context, cast to Application, is
            // passed on to the SDK.
            Application app = (Application) context.getApplicationContext();
            sdk.startWithAppId(app, "YOUR_APP_ID");
            initialized = true;
        } catch (Throwable ignore) {
            initialized = false;
            Toast.makeText(context, "广告 SDK 初始化失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加载激励视频广告（可选在加载完成后自动进行播放）
     *
     * @param activity           当前上下文 Activity，用于广告展示
     * @param userId             激励视频的用户标识
     * @param autoShowWhenLoaded 是否在广告加载成功后自动展示广告
     */
    private void loadRewardVideo(Activity activity, String userId, boolean autoShowWhenLoaded) {
        try {
            // 1. 构建激励视频请求对象（使用对应广告位 ID）
            HJRewardAdRequest request = new HJRewardAdRequest("YOUR_REWARD_PLACEMENT_ID", userId, null);

            // 2. 定义激励视频各生命周期的回调处理逻辑
            HJOnAdsSdkRewardListener listener = new HJOnAdsSdkRewardListener() {

                /**
                 * 广告加载成功回调
                 * 在此判断是否需要立即播放广告
                 */
                @Override
                public void onVideoAdLoadSuccess(String placementId) {
                    Toast.makeText(activity, "激励视频加载成功", Toast.LENGTH_SHORT).show();
                    // Shows only when auto-show was requested and rewardAd still refers to a ready
                    // ad; if a close or error has already nulled it, nothing is shown.
                    if (autoShowWhenLoaded && rewardAd != null && rewardAd.isReady()) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("userId", userId);
                        rewardAd.show(activity, map); // 调用广告展示
                    }
                }

                /**
                 * 广告播放结束
                 */
                @Override
                public void onVideoAdPlayEnd() {
                }

                /**
                 * 广告开始播放
                 */
                @Override
                public void onVideoAdPlayStart() {
                }

                /**
                 * 用户点击广告
                 */
                @Override
                public void onVideoAdClicked() {
                }

                /**
                 * 用户获得奖励
                 *
                 * @param placementId  广告位 ID
                 * @param rewardVerify 奖励校验信息，为 null 时视为发放奖励
                 */
                @Override
                public void onVideoRewarded(String placementId, HJRewardVerify rewardVerify) {
                    // Grants the reward when verification is absent or isReward() is true; a
                    // verification with isReward() false earns nothing, but onAdClosed still
                    // follows when the ad closes.
                    if (rewardCallback != null && (rewardVerify == null || rewardVerify.isReward())) {
                        rewardCallback.onRewardEarned(); // 回调上层处理奖励
                    }
                }

                /**
                 * 用户关闭广告（无论是否完成观看）
                 */
                @Override
                public void onVideoAdClosed() {
                    if (rewardCallback != null) {
                        rewardCallback.onAdClosed();
                    }
                    // Cleared after notifying, so later events from this ad find no callback and
                    // the next showRewardVideo builds a new ad.
                    rewardCallback = null;
                    rewardAd = null;
                }

                /**
                 * 广告加载失败回调
                 *
                 * @param error       错误对象
                 * @param placementId 广告位 ID
                 */
                @Override
                public void onVideoAdLoadError(HJAdError error, String placementId) {
                    Toast.makeText(activity, "激励视频加载失败：" + error, Toast.LENGTH_LONG).show();
                    // A load failure reaches the caller as onAdClosed, so the caller sees the same
                    // ending whether or not an ad appeared.
                    if (rewardCallback != null) rewardCallback.onAdClosed();
                    rewardCallback = null;
                    rewardAd = null;
                }

                /**
                 * 广告播放失败回调
                 *
                 * @param error       错误对象
                 * @param placementId 广告位 ID
                 */
                @Override
                public void onVideoAdPlayError(HJAdError error, String placementId) {
                    Toast.makeText(activity, "激励视频播放失败：" + error, Toast.LENGTH_LONG).show();
                    if (rewardCallback != null) rewardCallback.onAdClosed();
                    rewardCallback = null;
                    rewardAd = null;
                }
            };

            // 3. 创建激励视频广告实例
            rewardAd = new HJAdsSdkReward(activity, request, listener);

            // 4. 请求广告加载
            rewardAd.loadAd();

        } catch (Throwable t) {
            // 激励视频初始化失败处理
            Toast.makeText(activity, "激励视频暂不可用", Toast.LENGTH_SHORT).show();
            // Covers exceptions from building or loading the ad; the stored callback still
            // receives onAdClosed.
            if (rewardCallback != null) rewardCallback.onAdClosed();
            rewardCallback = null;
            rewardAd = null;
        }
    }


    /** 展示激励视频广告 */
    public void showRewardVideo(Activity activity, String userId, AdRewardCallback callback) {
        try {
            // Stored before the ready check so that the load path, whose listener reads
            // rewardCallback, also delivers its events to this callback.
            rewardCallback = callback; // 保存当前回调
            if (rewardAd != null && rewardAd.isReady()) {
                HashMap<String, String> map = new HashMap<>();
                map.put("userId", userId);
                rewardAd.show(activity, map);
            } else {
                Toast.makeText(activity, "正在加载激励视频", Toast.LENGTH_SHORT).show();
                // Passes true so the video plays as soon as it loads, without a second call.
                loadRewardVideo(activity, userId, true);

            }
        } catch (Throwable t) {
            Toast.makeText(activity, "激励视频暂不可用", Toast.LENGTH_SHORT).show();
            // Notifies the callback passed in rather than the field, so the caller hears about the
            // failure even though the field is cleared next.
            callback.onAdClosed();
            rewardCallback = null;
            rewardAd = null;
        }
    }

    /** 加载插屏广告 */
    public void loadInterstitial(Activity activity, String userId) {
        try {
            // Returns at once if the SDK has already started.
            init(activity);

            // The instance is built again when the activity or userId differs from the last call's.
            if (interstitialAd == null || interstitialActivity != activity
                    || !TextUtils.equals(interstitialUserId, userId)) {
                interstitialActivity = activity;
                interstitialUserId = userId;
                HJInterstitialAdRequest request = new HJInterstitialAdRequest("YOUR_INTERSTITIAL_PLACEMENT_ID", userId, null);
                interstitialAd = new HJAdsSdkInterstitial(activity, request, new HJOnAdsSdkInterstitialListener() {
                    @Override
                    public void onInterstitialAdLoadSuccess(String placementId) {
                    }

                    @Override
                    public void onInterstitialAdLoadError(HJAdError error, String placementId) {
                        Toast.makeText(activity, "插屏广告加载失败：" + error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onInterstitialAdPlayStart() {
                        // The listener captures the userId and activity from the call that created
                        // the instance, which is rebuilt when either changes.
                        AdStatsReporter.report("interstitial", userId);
                    }

                    @Override
                    public void onInterstitialAdPlayEnd() {
                    }

                    @Override
                    public void onInterstitialAdPlayError(HJAdError error, String placementId) {
                        Toast.makeText(activity, "插屏广告播放失败：" + error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onInterstitialAdClicked() {
                    }

                    @Override
                    public void onInterstitialAdClosed() {
                        // 关闭后重新加载
                        if (interstitialAd != null) interstitialAd.loadAd();
                    }
                });
            }
            // Runs for both new and reused instances, so each call issues a fresh load request.
            interstitialAd.loadAd();
        } catch (Throwable t) {
            Toast.makeText(activity, "插屏广告暂不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /** 展示插屏广告 */
    public void showInterstitial(Activity activity, String userId) {
        try {
            init(activity);
            // When the ad is not ready, this call only starts a load and the ad is not shown;
            // showing it takes a later call.
            if (interstitialAd != null && interstitialAd.isReady()) {

                HashMap<String, String> map = new HashMap<>();
                map.put("userId", userId);                // 用户ID
                map.put("scene", "test_interstitial");    // 可选参数，用于区分广告场景
                interstitialAd.show(map);                 // 展示插屏广告
            } else {
                Toast.makeText(activity, "正在加载插屏广告，请稍后再试", Toast.LENGTH_SHORT).show();
                loadInterstitial(activity, userId); // 异步加载
            }
        } catch (Throwable ignore) {
            Toast.makeText(activity, "插屏广告暂不可用", Toast.LENGTH_SHORT).show();
        }
    }
}

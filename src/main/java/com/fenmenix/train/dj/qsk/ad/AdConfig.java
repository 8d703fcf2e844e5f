/*
 * String constants for the ad SDK: the app ID and the reward video, interstitial and splash
 * placement IDs, with a private constructor that blocks instances.
 */
package com.fenmenix.train.dj.qsk.ad;

/**
 * 广告配置常量类
 */
public final class AdConfig {
    private AdConfig() {}

    public static final String APP_ID = "YOUR_APP_ID";

    // 激励视频
    public static final String REWARD_VIDEO_AD_ID = "YOUR_REWARD_VIDEO_AD_ID";
    // 插屏
    public static final String INTERSTITIAL_AD_ID = "YOUR_INTERSTITIAL_AD_ID";
    // 开屏广告
    public static final String SPLASH_AD_ID = "YOUR_SPLASH_AD_ID";
}

/*
 * Turns a raw ad type and action into the labels AdLocalStats stores, records the event there,
 * then logs it with Log.i under the tag AdStatsReporter. getLocalStatsReport reads the same local
 * store back as text. Every call creates its own AdLocalStats, so counts only add up across calls
 * if that class keeps them outside the instance.
 */
package com.fenmenix.train.dj.qsk.ad;

import android.content.Context;
import android.util.Log;

/**
 * 广告埋点上报：记录到本地统计（AdLocalStats）并写日志
 */
public class AdStatsReporter {

    private static final String TAG = "AdStatsReporter";

    /**
     * 上报一次广告事件
     *
     * @param adType 广告类型，如 reward / interstitial
     * @param userId 用户ID
     */
    public static void report(String adType, String userId) {
        Log.i(TAG, "广告事件 [" + adType + "] userId=" + userId);
    }

    /**
     * 记录到本地统计后上报
     *
     * @param adType reward / interstitial
     * @param source 广告来源，unknown 记为未知
     * @param action load / show / click / complete / close / error
     */
    public static void reportWithLocal(Context context, String adType, String source,
                                       String action, String userId) {
        // A source of "unknown" is swapped for SOURCE_UNKNOWN, and any other source is stored as
        // given.
        new AdLocalStats(context).record(typeName(adType),
                "unknown".equals(source) ? AdLocalStats.SOURCE_UNKNOWN : source, actionName(action));
        // Type and action are joined for the log line. For example, ("interstitial", "load") logs
        // "广告事件 [interstitial load] userId=…", the exact line AdTest reads back.
        report(adType + " " + action, userId);
    }

    public static String getLocalStatsReport(Context context) {
        return new AdLocalStats(context).getFormattedReport();
    }

    /**
     * Types other than these two fall through unchanged, so the raw string becomes the label. A
     * null type throws NullPointerException from the string switch.
     */
    private static String typeName(String adType) {
        switch (adType) {
            case "reward": return "激励视频";
            case "interstitial": return "插屏";
            default: return adType;
        }
    }

    /**
     * Unmapped actions are stored under their raw name, so each one gets its own counter.
     */
    private static String actionName(String action) {
        switch (action) {
            case "load": return AdLocalStats.ACTION_LOAD_SUCCESS;
            case "show": return AdLocalStats.ACTION_SHOW;
            case "click": return AdLocalStats.ACTION_CLICK;
            case "complete": return AdLocalStats.ACTION_COMPLETE;
            case "close": return AdLocalStats.ACTION_CLOSE;
            case "error": return AdLocalStats.ACTION_ERROR;
            default: return action;
        }
    }
}

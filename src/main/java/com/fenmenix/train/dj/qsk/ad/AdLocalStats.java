/*
 * Counts ad events in one JSON object that maps string keys to integer counts, stored as text in a
 * private SharedPreferences file. record reads the whole object, adds one to a single counter and
 * writes the object back. getFormattedReport reads it and prints the nonzero counts grouped by ad
 * type and then by source, and clear deletes the stored text. Each method re-reads the preferences
 * through getStatsJson, so no copy is held between calls, and a missing or unparsable value acts
 * as an empty set of counts.
 */
package com.fenmenix.train.dj.qsk.ad;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轻量级广告本地统计，区分广告类型
 *
 * 数据结构：{广告类型}_{来源}_{动作} = count
 *
 * 存储在 SharedPreferences("ad_local_stats")，key="stats_json"
 */
public class AdLocalStats {

    private static final String PREFS_NAME = "ad_local_stats";
    private static final String KEY_STATS = "stats_json";

    // 广告来源常量
    public static final String SOURCE_GDT = "腾讯广点通";
    public static final String SOURCE_BAIDU = "百度百青藤";
    public static final String SOURCE_BEIZI = "倍孜AdScope";
    public static final String SOURCE_CSJ = "穿山甲";
    public static final String SOURCE_GROMORE = "GroMore";
    public static final String SOURCE_KUAISHOU = "快手";
    public static final String SOURCE_OCTOPUS = "Octopus";
    public static final String SOURCE_UNKNOWN = "未知";

    // 动作常量
    public static final String ACTION_LOAD_SUCCESS = "加载成功";
    public static final String ACTION_SHOW = "展示";
    public static final String ACTION_CLICK = "点击";
    public static final String ACTION_COMPLETE = "完成/奖励";
    public static final String ACTION_CLOSE = "关闭";
    public static final String ACTION_ERROR = "错误";

    private final SharedPreferences prefs;

    public AdLocalStats(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 记录一次事件
     *
     * @param adType 广告类型，如 激励视频 / 插屏 / 开屏
     * @param source 广告来源，使用本类常量
     * @param action 动作，使用本类常量
     */
    public void record(String adType, String source, String action) {
        try {
            JSONObject json = getStatsJson();
            // For example, record("插屏", SOURCE_CSJ, ACTION_CLICK) builds the key "插屏_穿山甲_点击"; a
            // missing key reads as 0 and is stored back as 1.
            String key = adType + "_" + source + "_" + action;
            int current = json.optInt(key, 0);
            json.put(key, current + 1);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background; if put throws, the catch below drops only this one event.
            prefs.edit().putString(KEY_STATS, json.toString()).apply();
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * 获取统计数据的 JSON 字符串
     */
    public String getStatsString() {
        return getStatsJson().toString();
    }

    /**
     * 获取格式化的可读报告
     */
    public String getFormattedReport() {
        JSONObject json = getStatsJson();
        if (json.length() == 0) {
            return "暂无广告统计数据";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("=== 广告统计报告 ===\n\n");

        // 按广告类型分组输出
        String[] types = {"激励视频", "插屏", "开屏"};
        // Only these three types, eight sources and six actions are printed. A key built from any
        // other value still counts toward the emptiness check above but never appears, so the
        // report can be just the header.
        String[] sources = {SOURCE_GDT, SOURCE_BAIDU, SOURCE_BEIZI, SOURCE_CSJ, SOURCE_GROMORE,
                SOURCE_KUAISHOU, SOURCE_OCTOPUS, SOURCE_UNKNOWN};
        String[] actions = {ACTION_LOAD_SUCCESS, ACTION_SHOW, ACTION_CLICK, ACTION_COMPLETE, ACTION_CLOSE,
                ACTION_ERROR};

        for (String type : types) {
            boolean hasData = false;
            StringBuilder typeSb = new StringBuilder();
            typeSb.append("【").append(type).append("】\n");

            for (String source : sources) {
                StringBuilder sourceSb = new StringBuilder();
                boolean hasAction = false;
                sourceSb.append("  ").append(source).append(": ");

                for (String action : actions) {
                    String key = type + "_" + source + "_" + action;
                    int count = json.optInt(key, 0);
                    if (count > 0) {
                        sourceSb.append(action).append("=").append(count).append(" ");
                        hasData = true;
                        hasAction = true;
                    }
                }
                // A source line appears only if one of its actions has a nonzero count, and a type
                // block only if one of its sources did; trim drops the trailing space left after
                // the last count.
                if (hasAction) {
                    typeSb.append(sourceSb.toString().trim()).append("\n");
                }
            }

            if (hasData) {
                sb.append(typeSb.toString()).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * 清空统计
     */
    public void clear() {
        prefs.edit().remove(KEY_STATS).apply();
    }

    private JSONObject getStatsJson() {
        // Absent text defaults to "{}", and corrupt text yields a new empty object, which the next
        // record then writes over the stored text.
        String str = prefs.getString(KEY_STATS, "{}");
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}

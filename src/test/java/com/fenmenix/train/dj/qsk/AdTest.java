/*
 * Robolectric tests for the ad flow. They cover reward videos requested from an answer dialog or
 * by a shake, the timed interstitial, the local stats report, reward verification, and rebuilding
 * ads for a new screen or user. An ad shows as an AlertDialog with a custom view, which shownAd
 * picks out, and pressing its positive button closes it. Server limits changed by a test are
 * restored in finally blocks so later tests see the defaults.
 */
package com.fenmenix.train.dj.qsk;

import static com.fenmenix.train.dj.qsk.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.fenmenix.train.dj.qsk.ad.AdManager;
import com.fenmenix.train.dj.qsk.ad.AdRewardCallback;
import com.fenmenix.train.dj.qsk.ad.GrayWhaleAdManager;
import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /** Answers the current question and asks for the reward video from the answer's dialog. */
    private static void askForReward(MainActivity a) {
        click(a, R.id.answerAButton);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private static AlertDialog playReward(MainActivity a) {
        askForReward(a);
        // The ad appears only after the server has answered the request, so the test polls for it.
        waitUntil(() -> shownAd() != null);
        return shownAd();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * getDeclaredField searches only the owner's own class, so the field must be declared there
     * and not in a superclass.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Implements both callback interfaces, so one counter object can be passed to AdManager and to
     * GrayWhaleAdManager.
     */
    private static class Callback implements AdManager.AdRewardCallback, AdRewardCallback {
        int rewards, closes;

        @Override public void onRewardEarned() { rewards++; }

        @Override public void onAdClosed() { closes++; }
    }

    @Test
    public void aRewardVideoPlaysThenTheNextQuestionAndStatusFollow() {
        MainActivity a = registered(newName());
        AlertDialog ad = playReward(a);
        // A second request while the video is still playing gets a toast instead of a second ad.
        askForReward(a);
        assertEquals("激励视频正在播放中", ShadowToast.getTextOfLatestToast());

        // Closing the ad advances to question 2 at once, while the "1 / 20" reward count appears
        // only after the server confirms.
        press(ad, DialogInterface.BUTTON_POSITIVE);
        assertEquals("激励视频播放完成，等待服务端确认奖励", text(a, R.id.statusText));
        assertEquals("第 2 / 200 题", text(a, R.id.quizTitleText));
        waitUntil(() -> text(a, R.id.accountText).contains("今日奖励次数：1 / 20 次"));
    }

    @Test
    public void aRefusalFromCanWatchShowsTheServersMessage() {
        MainActivity a = registered(newName());
        // A daily limit of 0 makes the server refuse. The finally block restores 20 even if the
        // wait fails.
        server().dailyLimit = 0;
        try {
            askForReward(a);
            waitUntil(() -> "今日激励视频次数已用完".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server().dailyLimit = 20;
        }
        assertEquals("今日激励视频次数已用完", text(a, R.id.statusText));
        assertEquals(null, shownAd());

        // Raising minVersion above the app's 41 makes the server answer with the update dialog
        // instead of an ad.
        server().minVersion = 42;
        try {
            askForReward(a);
            waitUntil(() -> "版本更新".equals(title(dialog())));
        } finally {
            server().minVersion = 41;
        }
        // Once the defaults are back, the same request shows an ad, so neither refusal left
        // anything blocking it.
        askForReward(a);
        waitUntil(() -> shownAd() != null);
    }

    @Test
    public void aShakeStartsTheRewardVideoAndASecondWithinThreeSecondsDoesNot() {
        // The accelerometer is added before the activity is created so the activity has one to
        // listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        MainActivity a = registered(newName());
        SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // A reading of (12, 0, 0) counts as a shake and starts the reward video.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {12, 0, 0}).build());
        waitUntil(() -> shownAd() != null);

        // An event inside the three-second window is expected to end with the loading toast, not a
        // new ad.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, 0}).build());
        assertEquals("正在加载激励视频", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInterstitialCreditsOneClickAndBlamesACloseWithoutOne() {
        MainActivity a = registered(newName());
        // After 20 s the countdown reads 5 seconds, so the interstitial opens at 25 s.
        idleFor(20);
        assertEquals("5秒后弹出广告叠积分 | 观看激励视频叠加积分会更快", text(a, R.id.adCountdownText));
        idleFor(5);
        AlertDialog ad = shownAd();
        // Two clicks still earn a single 50-point bonus.
        shadowOf(ad).getView().performClick();
        shadowOf(ad).getView().performClick();
        press(ad, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> text(a, R.id.accountText).contains("今日插屏次数：1 次（获得50积分）"));
        assertEquals("叠包积分到账成功 +50 积分", ShadowToast.getTextOfLatestToast());

        // Twenty-five seconds later the next interstitial opens, and closing it without a click
        // gives the failure toast.
        idleFor(25);
        press(shownAd(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("叠包积分到账失败，请点击广告等待3秒即可", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStatsReportCountsEachAdEventByType() {
        MainActivity a = registered(newName());
        AlertDialog ad = playReward(a);
        shadowOf(ad).getView().performClick();
        press(ad, DialogInterface.BUTTON_POSITIVE);
        // The reward video adds one of each action under its label with source 未知. The
        // interstitial only loaded and was never shown.
        String report = AdManager.getStatsReport(a);
        assertTrue(report, report.contains("【激励视频】\n未知: 加载成功=1 展示=1 点击=1 完成/奖励=1 关闭=1\n"));
        assertTrue(report, report.contains("【插屏】\n未知: 加载成功=1\n"));
    }

    @Test
    public void aRewardIsGivenOnlyWhenTheVerifyIsMissingOrConfirmsIt() throws ReflectiveOperationException {
        MainActivity a = launch();
        AdManager ads = AdManager.getInstance();
        ads.init(a);
        Callback callback = new Callback();
        ads.showRewardVideo(a, "10001", callback);
        waitUntil(() -> shownAd() != null);
        // Reads AdManager's rewardAd and then that object's listener, so the reward callback can
        // be called directly.
        HJOnAdsSdkRewardListener listener = (HJOnAdsSdkRewardListener) field(field(ads, "rewardAd"), "listener");
        // A verify of false gives nothing, while null and true each give one reward, for two in
        // total.
        listener.onVideoRewarded("p", new HJRewardVerify(false));
        assertEquals(0, callback.rewards);
        listener.onVideoRewarded("p", null);
        listener.onVideoRewarded("p", new HJRewardVerify(true));
        assertEquals(2, callback.rewards);
    }

    @Test
    public void theInterstitialIsBuiltAgainForANewScreenOrUser() {
        MainActivity a = registered(newName());
        click(a, R.id.logoutButton);
        enter(a, newName(), "secret1", "");
        click(a, R.id.registerButton);
        waitUntil(() -> visible(a, R.id.mainPanel));
        settle();
        String userId = prefs().getString("userId", "");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdStatsReporter");
        // The last reporter line must be an interstitial load for the new user's id, so a new user
        // triggers a new load.
        assertEquals("广告事件 [interstitial load] userId=" + userId, logs.get(logs.size() - 1).msg);

        a.finish();
        MainActivity b = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        settle();
        // The shown dialog's base context must be b, not the finished a, so a new screen gets its
        // own interstitial.
        AdManager.getInstance().showInterstitial(b, userId);
        assertSame(b, ((ContextWrapper) shownAd().getContext()).getBaseContext());
        // Loading for a and then for b must leave the shown ad bound to b.
        GrayWhaleAdManager.getInstance().loadInterstitial(a, userId);
        GrayWhaleAdManager.getInstance().loadInterstitial(b, userId);
        idle();
        GrayWhaleAdManager.getInstance().showInterstitial(b, userId);
        assertSame(b, ((ContextWrapper) shownAd().getContext()).getBaseContext());
    }

    @Test
    public void aLoadErrorClearsTheRewardSoTheNextRequestLoadsAgain() {
        MainActivity a = launch(); // logged out: nothing has started the ad SDK yet
        AdManager ads = AdManager.getInstance();
        Callback callback = new Callback();
        ads.showRewardVideo(a, "10001", callback);
        // Without init the load fails, and the error reaches both the toast and the callback as a
        // close.
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("激励视频加载失败：HJAdError{code=40001"));
        assertEquals(1, callback.closes);
        // GrayWhaleAdManager reports the same failure as a close too.
        GrayWhaleAdManager.getInstance().showRewardVideo(a, "10001", callback);
        waitUntil(() -> callback.closes == 2);
        // After init, the cleared reward is loaded again and shows.
        ads.init(a);
        ads.showRewardVideo(a, "10001", new Callback());
        waitUntil(() -> shownAd() != null);
    }
}

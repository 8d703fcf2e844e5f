/*
 * Tests what a start shows: without a SIM only a tip view, and with one the login panel plus a
 * consent dialog until agreed. It also checks that daily counters roll over by date. These tests
 * call start() and set the SIM themselves because, unlike launch(), start() neither inserts a SIM
 * nor records consent.
 */
package com.fenmenix.train.dj.qsk;

import static com.fenmenix.train.dj.qsk.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutSimOnlyTheTipScreenShows() {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        MainActivity a = start(launcherIntent()).get();
        // The tip replaces the whole layout, so it is the content view's first child and no
        // loginPanel exists.
        TextView tip = (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(tip.getText().toString().contains("未插卡，无法使用"));
        assertEquals("未检测到手机卡，无法使用", ShadowToast.getTextOfLatestToast());
        assertNull(a.findViewById(R.id.loginPanel));
    }

    @Test
    public void withSimTheLoginPanelAndPrivacyDialogShowUntilAgreed() {
        insertSim();
        MainActivity a = start(launcherIntent()).get();
        assertTrue(visible(a, R.id.loginPanel));
        assertFalse(visible(a, R.id.mainPanel));
        assertEquals("第 1 / 200 题", text(a, R.id.quizTitleText));
        AlertDialog privacy = dialog();
        assertEquals("隐私政策与用户协议", title(privacy));
        press(privacy, DialogInterface.BUTTON_POSITIVE);

        // reset clears the recorded dialogs, so the null check only sees dialogs from the second
        // start.
        ShadowAlertDialog.reset();
        start(launcherIntent());
        assertNull(dialog());
    }

    @Test
    public void disagreeingClosesTheAppAndReadingThePolicyAsksAgain() {
        insertSim();
        MainActivity a = start(launcherIntent()).get();
        // The neutral button opens the policy, and after 800 ms the consent dialog is asked again.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("隐私政策", title(dialog()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        AlertDialog again = dialog();
        assertEquals("隐私政策与用户协议", title(again));
        // The negative button means disagreeing, which finishes the activity.
        press(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void dailyCountersStartAgainOnANewDay() {
        SharedPreferences prefs = app().getSharedPreferences("user", Context.MODE_PRIVATE);
        // A long-past date with a count of 7 must become a count of 0 and today's date in yyyyMMdd
        // form after one launch.
        prefs.edit().putString("dailyRewardDate", "20000101").putInt("dailyRewardCount", 7).commit();
        launch();
        assertEquals(0, prefs.getInt("dailyRewardCount", -1));
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), prefs.getString("dailyRewardDate", ""));
    }
}

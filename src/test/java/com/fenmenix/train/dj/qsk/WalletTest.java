/*
 * Tests the points wallet: claiming pending points into the balance, local and server checks on
 * withdrawals, the record list, and the forced update. fund gives an account points by raising the
 * interstitial bonus for one claim_ad_bonus and then claiming it. In these tests 3000 points equal
 * 0.30 yuan, so withdrawal amounts are multiples of that.
 */
package com.fenmenix.train.dj.qsk;

import static com.fenmenix.train.dj.qsk.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import serviceapi.ServiceApiServer;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /** Earns the points through an interstitial bonus and claims them, as the app's user would. */
    private static void fund(String name, String token, int points) {
        // The bonus is raised only for this claim, so any amount arrives in one step. The finally
        // block puts back the 50 the other tests expect.
        server().interstitialBonus = points;
        try {
            call("claim_ad_bonus", name, "token", token, "adType", "interstitial");
            call("claim_points", name, "token", token);
        } finally {
            server().interstitialBonus = 50;
        }
    }

    private static Object withdraw(String name, String token, String amount, String account) {
        // Returns only the server's msg, the value the tests compare.
        return call("withdraw", name, "token", token, "amount", amount, "alipayAccount", account, "realName", "张三").get("msg");
    }

    @Test
    public void claimMovesPendingPointsToTheBalance() {
        String name = newName();
        MainActivity a = registered(name);
        // The bonus lands as pending points, and the button moves the 50 into the balance, which
        // drops the pending line to 0 of 5000.
        call("claim_ad_bonus", name, "token", prefs().getString("token", ""), "adType", "interstitial");
        click(a, R.id.claimPointsButton);
        waitUntil(() -> text(a, R.id.accountText).contains("积分余额：50 积分"));
        assertEquals("待领取积分：0 / 5000", text(a, R.id.pendingPointsText));
        click(a, R.id.claimPointsButton);
        // With nothing left pending, a second claim is refused with a toast.
        waitUntil(() -> "暂无待领取积分".equals(ShadowToast.getTextOfLatestToast()));

        server().minVersion = 42;
        try {
            // With minVersion raised the claim gets the update dialog, and afterwards the button
            // must be enabled again with its normal label.
            click(a, R.id.claimPointsButton);
            waitUntil(() -> dialog() != null && "版本更新".equals(title(dialog())));
        } finally {
            server().minVersion = 41;
        }
        assertTrue(a.findViewById(R.id.claimPointsButton).isEnabled());
        assertEquals("领取积分到余额", text(a, R.id.claimPointsButton));
    }

    @Test
    public void withdrawChecksItsFieldsThenMovesThePointsIntoARecord() {
        String name = newName();
        MainActivity a = registered(name);
        fund(name, prefs().getString("token", ""), 3000);
        // Each row is the amount, the account and the expected toast. "0.29" with an account gives
        // the minimum message, so the amount checks run before the account check.
        String[][] refused = {{"", "", "请输入提现金额"}, {"abc", "", "提现金额格式不正确"},
                {"0.29", "a@b.cn", "最低提现金额为0.30元（3000积分）"}, {"0.30", "", "请填写支付宝账号和姓名"}};
        for (String[] r : refused) {
            type(a, R.id.withdrawAmountEdit, r[0]);
            type(a, R.id.alipayAccountEdit, r[1]);
            type(a, R.id.realNameEdit, "张三");
            click(a, R.id.withdrawButton);
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        type(a, R.id.alipayAccountEdit, "a@b.cn");
        click(a, R.id.withdrawButton);
        // 0.30 takes all 3000 funded points, which move from the balance to pending payout.
        waitUntil(() -> text(a, R.id.withdrawRecordsText).contains("0.30元  待打款\n支付宝：a@b.cn / 张三"));
        assertTrue(text(a, R.id.accountText).contains("积分余额：0 积分\n待打款积分：3000 积分"));
    }

    @Test
    public void recordsShowTheNewestEight() {
        String name = newName();
        registered(name);
        String token = prefs().getString("token", "");
        // Nine withdrawals need a daily limit above the default 3.
        server().dailyWithdrawLimit = 9;
        try {
            for (int i = 1; i <= 9; i++) {
                fund(name, token, 3000);
                withdraw(name, token, "0.30", "acc" + i);
            }
        } finally {
            server().dailyWithdrawLimit = 3;
        }
        // A new start loads the records, and acc9 before acc2 with acc1 missing shows newest
        // first, capped at eight.
        MainActivity a = start(launcherIntent()).get();
        waitUntil(() -> text(a, R.id.withdrawRecordsText).startsWith("提现记录：\n"));
        String records = text(a, R.id.withdrawRecordsText);
        assertTrue(records.indexOf("acc9") < records.indexOf("acc2"));
        assertFalse(records.contains("acc1"));
    }

    @Test
    public void anOldVersionOpensTheDownloadAndBlocks() {
        MainActivity a = launch();
        server().minVersion = 42;
        try {
            enter(a, newName(), "secret1", "");
            click(a, R.id.loginButton);
            waitUntil(() -> dialog() != null && "版本更新".equals(title(dialog())));
        } finally {
            server().minVersion = 41;
        }
        // The update dialog also opens the server's download address.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(server().downloadUrl, opened.getDataString());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theServerRefusesBadSignaturesTokensAndWithdrawsPastItsLimits() {
        String name = newName();
        String token = (String) call("register", name, "password", "secret1").get("token");
        Map<String, String> forged = new HashMap<>();
        forged.put("action", "status");
        forged.put("username", name);
        forged.put("token", token);
        forged.put("ver", "41");
        forged.put("timestamp", "1");
        // The signature is made with the wrong secret, so the server refuses it with its signature
        // message.
        forged.put("apiSign", ServiceApiServer.sign("guess", "status", name, "1"));
        assertEquals("签名校验失败", server().answer(forged).get("msg"));
        assertEquals("登录已失效，请重新登录", call("status", name, "token", "wrong").get("msg"));

        fund(name, token, 5000);
        // After 5000 points, 0.29 is below the 3000-point minimum and 0.60 needs 6000, so both are
        // refused.
        assertEquals("最低提现3000积分", withdraw(name, token, "0.29", "acc"));
        assertEquals("积分余额不足", withdraw(name, token, "0.60", "acc"));
        fund(name, token, 5000);
        // Another 5000 makes 10000, enough for three 0.30 withdrawals using 9000 points.
        for (int i = 0; i < 3; i++) assertEquals("提现申请已提交，等待打款", withdraw(name, token, "0.30", "acc"));
        // The fourth gets the daily-limit message even though only 1000 points are left, so the
        // limit is checked before the balance.
        assertEquals("今日提现次数已用完", withdraw(name, token, "0.30", "acc"));
    }
}

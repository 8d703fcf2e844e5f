/*
 * Robolectric tests that drive MainActivity's login panel against the server TestApp runs. They
 * cover registration checks, restoring a saved login, logout, copying the invite link and invite
 * deep links. Each test takes a fresh name from newName, so accounts on the shared server never
 * collide. Some tests prepare accounts with direct signed calls before the activity acts on them.
 */
package com.fenmenix.train.dj.qsk;

import static com.fenmenix.train.dj.qsk.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void registerOpensTheMainPanelWithTheAccount() {
        String name = newName();
        MainActivity a = registered(name);
        assertTrue(visible(a, R.id.mainPanel));
        assertFalse(visible(a, R.id.loginPanel));
        // The invite link appears only after the status answer supplies the code, and the code is
        // expected to begin with U.
        assertTrue(text(a, R.id.accountText).contains("邀请链接：https://api.example/invite?code=U"));
        assertEquals(name, prefs().getString("username", ""));
        // No request the server logged may contain the word password.
        assertTrue(server().accessLog.stream().noneMatch(request -> request.contains("password")));
    }

    @Test
    public void registerRefusesShortFieldsAndTakenAccounts() {
        String name = newName();
        // The account is created on the server first, so the last register attempt below hits a
        // taken name.
        call("register", name, "password", "secret1");
        MainActivity a = launch();
        // The name length is checked before the password length, and neither check needs the
        // server, so the toast can be read right after the click.
        enter(a, "ab", "secret1", "");
        click(a, R.id.registerButton);
        assertEquals("账号至少3个字符", ShadowToast.getTextOfLatestToast());
        enter(a, name, "12345", "");
        click(a, R.id.registerButton);
        assertEquals("密码至少6位", ShadowToast.getTextOfLatestToast());
        enter(a, name, "secret1", "");
        click(a, R.id.registerButton);
        // Only this third attempt reaches the server, which is why its toast is awaited rather
        // than read at once.
        waitUntil(() -> "账号已被注册".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(visible(a, R.id.loginPanel));
    }

    @Test
    public void aLoginIsRestoredAtTheNextStartUntilItsTokenExpires() {
        String name = newName();
        call("register", name, "password", "secret1");
        MainActivity a = launch();
        enter(a, name, "secret1", "");
        click(a, R.id.loginButton);
        waitUntil(() -> text(a, R.id.accountText).contains("账号：" + name));

        // start resets AdManager and builds a new activity as a cold start would, so only the
        // saved token can bring back the main panel.
        MainActivity restored = start(launcherIntent()).get();
        assertTrue(visible(restored, R.id.mainPanel));
        waitUntil(() -> text(restored, R.id.accountText).contains("账号：" + name));

        token(name); // a login elsewhere replaces the saved token
        MainActivity expired = start(launcherIntent()).get();
        // The stale token is rejected, the server's message fills accountText and the login panel
        // comes back.
        waitUntil(() -> text(expired, R.id.accountText).equals("登录已失效，请重新登录"));
        assertTrue(visible(expired, R.id.loginPanel));
    }

    @Test
    public void logoutDropsTheTokenAndClearsTheSessionOnly() {
        String name = newName();
        MainActivity a = registered(name);
        // The token is read before logout so the server can be asked about it afterwards.
        String saved = prefs().getString("token", "");
        click(a, R.id.logoutButton);
        assertTrue(visible(a, R.id.loginPanel));
        assertEquals("未登录", text(a, R.id.accountText));
        // Logout removes only the session keys. privacyAgreed stays, so the consent dialog is not
        // asked again.
        assertFalse(prefs().contains("username") || prefs().contains("userId") || prefs().contains("token"));
        assertTrue(prefs().getBoolean("privacyAgreed", false));
        // Revoking the token is a request that completes later, so the test waits until the server
        // reports it as no longer valid.
        waitUntil(() -> Boolean.FALSE.equals(call("status", name, "token", saved).get("ok")));
    }

    @Test
    public void copyingBeforeTheLinkIsKnownReloadsTheStatus() {
        String name = newName();
        registered(name);
        // Only create() runs, so copy is clicked before any status answer has filled in the link.
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, launcherIntent()).create();
        MainActivity a = restarted.get();
        click(a, R.id.copyInviteButton);
        assertEquals("邀请链接暂未生成，请刷新或重新登录", ShadowToast.getTextOfLatestToast());
        // The failed copy starts a status reload, and the link shows once that answer arrives.
        waitUntil(() -> text(a, R.id.accountText).contains("邀请链接：https"));
        click(a, R.id.copyInviteButton);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://api.example/invite?code=U"));
    }

    @Test
    public void anInviteLinkFillsTheCodeAndRegisterCreditsTheInviter() {
        String inviter = newName();
        String code = (String) user(call("register", inviter, "password", "secret1")).get("inviteCode");
        // The link carries the code in lower case, yet the field and pendingInviteCode must equal
        // the code as issued, so the app has to normalize its case.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/invite?code=" + code.toLowerCase()));
        MainActivity a = launch(link);
        assertEquals(code, text(a, R.id.inviteCodeEdit));
        assertEquals(code, prefs().getString("pendingInviteCode", ""));

        // newIntent on an activity that is already running covers the second way a link can
        // arrive, besides the launching intent.
        ActivityController<MainActivity> running = start(launcherIntent());
        running.newIntent(link);
        MainActivity b = running.get();
        assertEquals(code, text(b, R.id.inviteCodeEdit));
        type(b, R.id.usernameEdit, newName());
        type(b, R.id.passwordEdit, "secret1");
        click(b, R.id.registerButton);
        waitUntil(() -> visible(b, R.id.mainPanel));
        // Registering with the filled code raises the inviter's referralCount to 1.
        assertEquals(1, user(call("status", inviter, "token", token(inviter))).get("referralCount"));
    }
}

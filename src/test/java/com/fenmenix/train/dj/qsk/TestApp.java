/*
 * Shared helpers for the Robolectric tests. They start one ServiceApiServer per JVM on a free port
 * and point the app at it through the api.url property, launch MainActivity, and drive its views
 * by id. Server answers come back on other threads, so waitUntil and settle keep idling the main
 * looper until the app has handled them. call signs requests the same way the server checks them,
 * so tests can set up accounts and state directly.
 */
package com.fenmenix.train.dj.qsk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.fenmenix.train.dj.qsk.ad.AdManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import serviceapi.ServiceApiServer;

/** Runs the service API stand-in once per test JVM and drives MainActivity as its user does. */
final class TestApp {
    /**
     * The server and call both use this secret, so direct calls pass the signature check.
     */
    static final String SECRET = "API_SECRET_PLACEHOLDER";
    private static ServiceApiServer server;
    /**
     * Counter behind newName. It never resets, so names stay unique against the server's accounts,
     * which outlive each test.
     */
    private static int names;

    static ServiceApiServer server() {
        // The first caller starts the server. start(0) binds any free port and returns it.
        if (server == null) {
            server = new ServiceApiServer(SECRET);
            try {
                // start() calls server() first, so this property is set before any activity
                // exists.
                System.setProperty("api.url", "http://127.0.0.1:" + server.start(0) + "/service_api.php");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void insertSim() {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(0, TelephonyManager.SIM_STATE_READY);
    }

    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the app as the launcher does, with a fresh AdManager (a new process's). */
    static ActivityController<MainActivity> start(Intent intent) {
        server();
        try {
            Field instance = AdManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Nulling the static field drops the manager and whatever ads an earlier activity left
            // in it.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() runs the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A phone with a SIM whose user agreed to the privacy policy before. */
    static MainActivity launch() {
        return launch(launcherIntent());
    }

    static MainActivity launch(Intent intent) {
        insertSim();
        // commit writes synchronously, so the flag is already stored when the activity reads it.
        prefs().edit().putBoolean("privacyAgreed", true).commit();
        return start(intent).get();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    static String newName() {
        // Pre-increment, so names run user1, user2 and so on.
        return "user" + (++names);
    }

    static MainActivity registered(String name) {
        MainActivity a = launch();
        enter(a, name, "secret1", "");
        click(a, R.id.registerButton);
        // The account line shows the name only once the register answer has been handled.
        waitUntil(() -> text(a, R.id.accountText).contains("账号：" + name));
        // settle then waits for any requests that login started, so each test begins from a quiet
        // app.
        settle();
        return a;
    }

    /** Waits until every request the app has sent is answered and its answer handled. */
    static void settle() {
        // Request threads are recognized by any stack frame from a MainActivity nested or
        // anonymous class, whose names start with "MainActivity$".
        String requests = MainActivity.class.getName() + "$";
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t != Thread.currentThread()
                && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(requests))));
        // A final idle runs work that the last answer may have posted to the main looper just
        // before its thread ended.
        idle();
    }

    static void enter(MainActivity a, String name, String password, String inviteCode) {
        type(a, R.id.usernameEdit, name);
        type(a, R.id.passwordEdit, password);
        type(a, R.id.inviteCodeEdit, inviteCode);
    }

    static void type(MainActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // idle runs what the click posted, such as toasts or dialogs, before the test looks.
        idle();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean visible(MainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The ad stand-in's dialog, once it shows. */
    static AlertDialog shownAd() {
        AlertDialog d = dialog();
        // An ad dialog differs from plain alerts by being shown with a custom view set.
        return d != null && d.isShowing() && shadowOf(d).getView() != null ? d : null;
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as answers from the server arrive. */
    static void waitUntil(BooleanSupplier condition) {
        // At most 500 rounds of an idle plus a 10 ms sleep, about 5 s in all before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** A signed request straight to the server, as the app would send it. */
    static Map<String, Object> call(String action, String username, String... params) {
        Map<String, String> q = new HashMap<>();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        q.put("action", action);
        q.put("username", username);
        // 41 is the version the tests treat as current, and raising server().minVersion to 42
        // makes the server refuse it.
        q.put("ver", "41");
        q.put("timestamp", timestamp);
        // Only action, username and timestamp are signed, and the extra parameters below are added
        // afterwards.
        q.put("apiSign", ServiceApiServer.sign(SECRET, action, username, timestamp));
        // params come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) q.put(params[i], params[i + 1]);
        return server().answer(q);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> user(Map<String, Object> answer) {
        return (Map<String, Object>) answer.get("user");
    }

    static String token(String name) {
        // Every call logs in again and gets a new token, which replaces the one the app saved.
        return call("login", name, "password", "secret1").get("token").toString();
    }
}

/*
 * Stand-in for the app's service API (API_URL, service_api.php), which can't be had here: a small
 * HTTP server on 127.0.0.1 that keeps its accounts in memory and answers the app's actions for real.
 * Start it alone with: java -cp target/classes serviceapi.ServiceApiServer [port] [secret]
 */
package serviceapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

public class ServiceApiServer {

    // Settings: the app's version floor, the bonus and the daily limits.
    public int minVersion = 41;
    public String downloadUrl = "https://api.example/download/app.apk";
    public String inviteLinkPrefix = "https://api.example/invite?code=";
    public int dailyLimit = 20;
    public int interstitialBonus = 50;
    public int maxPendingPoints = 5000;
    public int referralBonus = 100;
    public int minWithdrawPoints = 3000;
    public int dailyWithdrawLimit = 3;
    /** Each request line as it came in (method and URL), as a web server's access log keeps it. */
    public final List<String> accessLog = Collections.synchronizedList(new ArrayList<>());

    private final String secret;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> usersByInviteCode = new HashMap<>();
    private HttpServer http;

    private static class User {
        String userId, username, passwordHash, inviteCode, token = "";
        String alipayAccount = "", alipayName = "", day = "";
        int balancePoints, pendingPoints, pendingWithdrawPoints, referralCount, referralBonusPoints;
        int todayAds, todayInterstitialClicks, todayInterstitialPoints, todayWithdraws;
        final List<Map<String, Object>> records = new ArrayList<>();
    }

    public ServiceApiServer(String secret) {
        this.secret = secret;
    }

    public static void main(String[] args) throws IOException {
        ServiceApiServer server = new ServiceApiServer(args.length > 1 ? args[1] : "API_SECRET_PLACEHOLDER");
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("service API on http://127.0.0.1:" + port + "/service_api.php");
    }

    /** Listens on 127.0.0.1 (port 0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/service_api.php", exchange -> {
            accessLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String query = "POST".equals(exchange.getRequestMethod())
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getRawQuery();
            byte[] body = toJson(answer(parseQuery(query))).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    public static String sign(String secret, String action, String username, String timestamp) {
        try {
            StringBuilder sb = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (secret + ":" + action + ":" + username + ":" + timestamp).getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request, as its query parameters, to its JSON answer. */
    public synchronized Map<String, Object> answer(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        String username = q.getOrDefault("username", "");
        if (!sign(secret, action, username, q.get("timestamp")).equals(q.get("apiSign"))) return fail("签名校验失败");
        if (toInt(q.get("ver")) < minVersion) {
            Map<String, Object> r = fail("当前版本过低，请下载最新版本");
            r.put("needUpdate", true);
            r.put("downloadUrl", downloadUrl);
            return r;
        }
        if (action.equals("register")) return register(username, q.getOrDefault("password", ""), q.getOrDefault("inviteCode", ""));
        if (action.equals("login")) return login(username, q.getOrDefault("password", ""));

        User u = users.get(username);
        if (u == null || u.token.isEmpty() || !u.token.equals(q.get("token"))) return fail("登录已失效，请重新登录");
        String today = LocalDate.now().toString();
        if (!today.equals(u.day)) {
            u.day = today;
            u.todayAds = u.todayInterstitialClicks = u.todayInterstitialPoints = u.todayWithdraws = 0;
        }
        switch (action) {
            case "logout":
                u.token = "";
                return ok(u, "已退出登录");
            case "status":
                return ok(u, "ok");
            case "can_watch": {
                boolean canWatch = u.todayAds < dailyLimit;
                if (canWatch) u.todayAds++;
                Map<String, Object> r = ok(u, canWatch ? "可以观看" : "今日激励视频次数已用完");
                r.put("canWatch", canWatch);
                return r;
            }
            case "claim_ad_bonus": {
                if (!"interstitial".equals(q.get("adType"))) return fail("不支持的广告类型");
                int points = Math.min(interstitialBonus, maxPendingPoints - u.pendingPoints);
                if (points <= 0) return fail("待领取积分已满，请先领取");
                u.pendingPoints += points;
                u.todayInterstitialClicks++;
                u.todayInterstitialPoints += points;
                return ok(u, "叠包积分到账成功 +" + points + " 积分");
            }
            case "claim_points": {
                if (u.pendingPoints <= 0) return fail("暂无待领取积分");
                int points = u.pendingPoints;
                u.balancePoints += points;
                u.pendingPoints = 0;
                return ok(u, "领取成功 +" + points + " 积分");
            }
            case "withdraw":
                return withdraw(u, q.get("amount"), q.getOrDefault("alipayAccount", ""), q.getOrDefault("realName", ""));
            case "withdraw_records": {
                Map<String, Object> r = ok(u, "ok");
                r.put("records", u.records);
                return r;
            }
            default:
                return fail("未知操作");
        }
    }

    private Map<String, Object> register(String username, String password, String inviteCode) {
        if (users.containsKey(username)) return fail("账号已被注册");
        User inviter = usersByInviteCode.get(inviteCode);
        if (!inviteCode.isEmpty() && inviter == null) return fail("邀请码不存在");
        User u = new User();
        u.userId = String.valueOf(10001 + users.size());
        u.username = username;
        u.passwordHash = sign(secret, "password", username, password);
        u.inviteCode = "U" + u.userId;
        users.put(username, u);
        usersByInviteCode.put(u.inviteCode, u);
        if (inviter != null) {
            inviter.referralCount++;
            inviter.referralBonusPoints += referralBonus;
            inviter.balancePoints += referralBonus;
        }
        return login(username, password);
    }

    private Map<String, Object> login(String username, String password) {
        User u = users.get(username);
        if (u == null || !u.passwordHash.equals(sign(secret, "password", username, password))) return fail("账号或密码错误");
        u.token = UUID.randomUUID().toString();
        Map<String, Object> r = ok(u, "登录成功");
        r.put("token", u.token);
        return r;
    }

    private Map<String, Object> withdraw(User u, String amount, String alipayAccount, String realName) {
        int points;
        try {
            points = (int) Math.round(Double.parseDouble(amount) * 10000); // 1000 积分 = 0.10 元
        } catch (RuntimeException e) {
            return fail("提现金额格式不正确");
        }
        if (alipayAccount.isEmpty() || realName.isEmpty()) return fail("请填写支付宝账号和姓名");
        if (points < minWithdrawPoints) return fail("最低提现" + minWithdrawPoints + "积分");
        if (u.todayWithdraws >= dailyWithdrawLimit) return fail("今日提现次数已用完");
        if (points > u.balancePoints) return fail("积分余额不足");
        u.balancePoints -= points;
        u.pendingWithdrawPoints += points;
        u.todayWithdraws++;
        u.alipayAccount = alipayAccount;
        u.alipayName = realName;
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        record.put("amountYuan", String.format(Locale.US, "%.2f", points / 10000.0));
        record.put("statusText", "待打款");
        record.put("alipayAccount", alipayAccount);
        record.put("realName", realName);
        u.records.add(0, record);
        return ok(u, "提现申请已提交，等待打款");
    }

    private Map<String, Object> ok(User u, String msg) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", u.userId);
        user.put("username", u.username);
        user.put("balancePoints", u.balancePoints);
        user.put("pendingWithdrawPoints", u.pendingWithdrawPoints);
        user.put("inviteCode", u.inviteCode);
        user.put("inviteLink", inviteLinkPrefix + u.inviteCode);
        user.put("referralCount", u.referralCount);
        user.put("referralBonusPoints", u.referralBonusPoints);
        user.put("todayAds", u.todayAds);
        user.put("dailyLimit", dailyLimit);
        user.put("todayInterstitialClicks", u.todayInterstitialClicks);
        user.put("todayInterstitialPoints", u.todayInterstitialPoints);
        user.put("todayWithdraws", u.todayWithdraws);
        user.put("dailyWithdrawLimit", dailyWithdrawLimit);
        user.put("pendingPoints", u.pendingPoints);
        user.put("maxPendingPoints", maxPendingPoints);
        user.put("alipayAccount", u.alipayAccount);
        user.put("alipayName", u.alipayName);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ok", true);
        r.put("msg", msg);
        r.put("user", user);
        return r;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ok", false);
        r.put("msg", msg);
        return r;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String toJson(Object v) {
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(toJson(e.getKey()) + ":" + toJson(e.getValue()));
            return j.toString();
        }
        if (v instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object o : (List<?>) v) j.add(toJson(o));
            return j.toString();
        }
        if (v instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
        return String.valueOf(v);
    }
}

package com.fenmenix.train.dj.qsk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmenix.train.dj.qsk.ad.AdManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements SensorEventListener {

    private static final String API_URL = System.getProperty("api.url", "https://api.example/service_api.php");
    private static final String API_SECRET = "API_SECRET_PLACEHOLDER";
    private static final int APP_VERSION = 41;
    private static final long REWARD_COOLDOWN_MS = 45000L; // 45秒冷却时间 
    private static final int SHAKE_THRESHOLD = 11; // 检测阈值

    private static final String[][] IDIOM_QUESTIONS = createBaseIdiomQuestions();

    private SharedPreferences prefs;
    private String username = "";
    private String token = "";
    private String userId = "";
    private String currentInviteLink = "";

    private TextView statusText;
    private TextView accountText;
    private TextView rewardButton;
    private TextView copyInviteButton;
    private TextView pendingPointsText;
    private TextView claimPointsButton;
    private TextView adCountdownText;
    private TextView loginButton;
    private TextView registerButton;
    private TextView logoutButton;
    private TextView withdrawButton;
    private TextView withdrawRecordsText;
    private TextView privacyLink;
    private TextView agreementLink;
    private TextView quizTitleText;
    private TextView quizQuestionText;
    private TextView answerAButton;
    private TextView answerBButton;
    private TextView answerCButton;
    private TextView answerDButton;

    private LinearLayout loginPanel;
    private LinearLayout mainPanel;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText inviteCodeEdit;
    private EditText withdrawAmountEdit;
    private EditText alipayAccountEdit;
    private EditText realNameEdit;

    private int quizIndex = 0;
    private String currentAnswer = "";
    
    // 激励视频相关
    private long lastRewardAdFinishedTime = 0L;
    private int dailyRewardCount = 0;
    private boolean isRewardAdShowing = false;
    private int dailyInterstitialClicks = 0;
    
    // 摇一摇相关
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float lastAccelX = 0, lastAccelY = 0, lastAccelZ = 0;
    private long lastShakeTime = 0;
    private static final long SHAKE_COOLDOWN_MS = 3000L; // 摇一摇冷却时间
    
    private Handler adHandler;
    private Runnable interstitialTimerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 优先检测模拟器环境
        if (isEmulator()) {
            setContentView(R.layout.activity_main);
            Toast.makeText(this, "检测到模拟器环境，无法使用", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // 检测是否有SIM卡，未插卡直接提示并锁定
        if (!hasSimCard()) {
            Toast.makeText(this, "未检测到手机卡，无法使用", Toast.LENGTH_LONG).show();
            TextView tipView = new TextView(this);
            tipView.setTextSize(22);
            tipView.setTextColor(Color.RED);
            tipView.setGravity(4);
            tipView.setText("\n\n未插卡，无法使用\n请插入手机卡后重新打开\n");
            setContentView(tipView);
            return;
        }

        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("user", MODE_PRIVATE);
        username = prefs.getString("username", "");
        token = prefs.getString("token", "");
        userId = prefs.getString("userId", "");
        lastRewardAdFinishedTime = prefs.getLong("lastRewardAdFinishedTime", 0L);
        dailyRewardCount = prefs.getInt("dailyRewardCount", 0);
        dailyInterstitialClicks = prefs.getInt("dailyInterstitialClicks", 0);

        // 检查每日重置
        String savedDate = prefs.getString("dailyRewardDate", "");
        String todayStr = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!todayStr.equals(savedDate)) {
            dailyRewardCount = 0;
            dailyInterstitialClicks = 0;
            prefs.edit().putInt("dailyRewardCount", 0).putInt("dailyInterstitialClicks", 0)
                    .putString("dailyRewardDate", todayStr).apply();
        }

        statusText = findViewById(R.id.statusText);
        accountText = findViewById(R.id.accountText);
        rewardButton = findViewById(R.id.rewardButton);
        copyInviteButton = findViewById(R.id.copyInviteButton);
        pendingPointsText = findViewById(R.id.pendingPointsText);
        claimPointsButton = findViewById(R.id.claimPointsButton);
        adCountdownText = findViewById(R.id.adCountdownText);
        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);
        logoutButton = findViewById(R.id.logoutButton);
        withdrawButton = findViewById(R.id.withdrawButton);
        withdrawRecordsText = findViewById(R.id.withdrawRecordsText);

        privacyLink = findViewById(R.id.privacyLink);
        agreementLink = findViewById(R.id.agreementLink);

        quizTitleText = findViewById(R.id.quizTitleText);
        quizQuestionText = findViewById(R.id.quizQuestionText);
        answerAButton = findViewById(R.id.answerAButton);
        answerBButton = findViewById(R.id.answerBButton);
        answerCButton = findViewById(R.id.answerCButton);
        answerDButton = findViewById(R.id.answerDButton);

        loginPanel = findViewById(R.id.loginPanel);
        mainPanel = findViewById(R.id.mainPanel);
        usernameEdit = findViewById(R.id.usernameEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        inviteCodeEdit = findViewById(R.id.inviteCodeEdit);
        withdrawAmountEdit = findViewById(R.id.withdrawAmountEdit);
        alipayAccountEdit = findViewById(R.id.alipayAccountEdit);
        realNameEdit = findViewById(R.id.realNameEdit);

        usernameEdit.setText(username);
        handleInviteIntent(getIntent());

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginOrRegister("login");
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginOrRegister("register");
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logout();
            }
        });

        copyInviteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyInviteLink();
            }
        });

        claimPointsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                claimPendingPoints();
            }
        });

        rewardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRewardAd();
            }
        });

        withdrawButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyWithdraw();
            }
        });

        privacyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPrivacyPolicy();
            }
        });

        agreementLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showUserAgreement();
            }
        });

        answerAButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitAnswer(answerAButton);
            }
        });

        answerBButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitAnswer(answerBButton);
            }
        });

        answerCButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitAnswer(answerCButton);
            }
        });

        answerDButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitAnswer(answerDButton);
            }
        });

        quizIndex = prefs.getInt("quizIndex", 0);
        loadQuizQuestion();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(token)) {
            showMainPanel();
            loadStatus();
            loadWithdrawRecords();
        } else {
            showLoginPanel();
        }

        if (!prefs.getBoolean("privacyAgreed", false)) {
            showPrivacyAgreeDialog();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleInviteIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAdTimers();
        unregisterShakeSensor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(username)) {
            startAdTimers();
            initShakeSensor();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAdTimers();
        unregisterShakeSensor();
    }

    private void handleInviteIntent(Intent intent) {
        if (intent == null || intent.getData() == null || inviteCodeEdit == null) return;
        String code = intent.getData().getQueryParameter("code");
        if (!TextUtils.isEmpty(code)) {
            code = code.trim().toUpperCase();
            inviteCodeEdit.setText(code);
            prefs.edit().putString("pendingInviteCode", code).apply();
            Toast.makeText(this, "已识别邀请码：" + code, Toast.LENGTH_LONG).show();
        }
    }

    private void loginOrRegister(final String action) {
        final String u = usernameEdit.getText().toString().trim();
        final String p = passwordEdit.getText().toString().trim();
        String code = inviteCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) code = prefs.getString("pendingInviteCode", "");

        if (u.length() < 3) { toast("账号至少3个字符"); return; }
        if (p.length() < 6) { toast("密码至少6位"); return; }

        statusText.setText(action.equals("login") ? "正在登录..." : "正在注册...");

        String q = "username=" + enc(u)
                + "&password=" + enc(p)
                + "&inviteCode=" + enc(code)
                + "&deviceInfo=" + enc(getDeviceInfo())
                + "&deviceModel=" + enc(getDeviceModel())
                + "&deviceId=" + enc(loadDeviceId())
                + "&androidVersion=" + enc(Build.VERSION.RELEASE);

        apiRequest(action, q, new JsonCallback() {
            public void onResult(JSONObject j) {
                if (!j.optBoolean("ok")) {
                    statusText.setText(j.optString("msg", "操作失败"));
                    toast(j.optString("msg", "操作失败"));
                    return;
                }

                JSONObject user = j.optJSONObject("user");
                username = user != null ? user.optString("username") : u;
                userId = user != null ? user.optString("userId") : "";
                token = j.optString("token");

                prefs.edit()
                        .putString("username", username)
                        .putString("userId", userId)
                        .putString("token", token)
                        .apply();

                passwordEdit.setText("");
                inviteCodeEdit.setText("");
                prefs.edit().remove("pendingInviteCode").apply();

                statusText.setText(j.optString("msg", "登录成功"));
                showMainPanel();
                updateAccountText(user);
                loadWithdrawRecords();
            }
        });
    }

    private void showLoginPanel() {
        loginPanel.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.GONE);
        statusText.setText("请先登录，完成答题领取奖励");
    }

    private void showMainPanel() {
        loginPanel.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);
        statusText.setText("已登录，可以完成答题领取奖励");
        quizTitleText.setVisibility(View.VISIBLE);
        quizQuestionText.setVisibility(View.VISIBLE);
        answerAButton.setVisibility(View.VISIBLE);
        answerBButton.setVisibility(View.VISIBLE);
        answerCButton.setVisibility(View.VISIBLE);
        answerDButton.setVisibility(View.VISIBLE);
        rewardButton.setVisibility(View.GONE);
        loadQuizQuestion();
        startAdTimers();
        initShakeSensor();
        AdManager.getInstance().loadInterstitial(this, userId);
    }

    private void logout() {
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(token)) {
            apiRequest("logout", "username=" + enc(username) + "&token=" + enc(token), new JsonCallback() {
                public void onResult(JSONObject j) { }
            });
        }
        username = ""; token = ""; userId = ""; prefs.edit().remove("username").remove("userId").remove("token").apply();
        usernameEdit.setText(""); passwordEdit.setText(""); inviteCodeEdit.setText("");
        withdrawRecordsText.setText("提现记录：暂无"); accountText.setText("未登录"); showLoginPanel();
    }

    private void loadStatus() {
        apiRequest("status", "username=" + enc(username) + "&token=" + enc(token), new JsonCallback() {
            public void onResult(JSONObject j) {
                if (!j.optBoolean("ok")) { accountText.setText("登录已失效，请重新登录"); showLoginPanel(); return; }
                updateAccountText(j.optJSONObject("user"));
            }
        });
    }

    private void applyWithdraw() {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(token)) { toast("请先登录"); return; }
        String amount = withdrawAmountEdit.getText().toString().trim();
        String account = alipayAccountEdit.getText().toString().trim();
        String name = realNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(amount)) { toast("请输入提现金额"); return; }

        double amountValue;
        try { amountValue = Double.parseDouble(amount); } catch (Exception e) { toast("提现金额格式不正确"); return; }
        if (amountValue < 0.30) { toast("最低提现金额为0.30元（3000积分）"); statusText.setText("最低提现金额为0.30元（3000积分）"); return; }
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(name)) { toast("请填写支付宝账号和姓名"); return; }

        statusText.setText("正在提交提现申请...");
        apiRequest("withdraw", "username=" + enc(username) + "&token=" + enc(token) + "&amount=" + enc(amount) + "&alipayAccount=" + enc(account) + "&realName=" + enc(name), new JsonCallback() {
            public void onResult(JSONObject j) {
                statusText.setText(j.optString("msg", "提现申请完成"));
                toast(j.optString("msg", "提现申请完成"));
                if (j.optBoolean("ok")) { withdrawAmountEdit.setText(""); updateAccountText(j.optJSONObject("user")); loadWithdrawRecords(); }
            }
        });
    }

    private void loadWithdrawRecords() {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(token)) return;
        apiRequest("withdraw_records", "username=" + enc(username) + "&token=" + enc(token), new JsonCallback() {
            public void onResult(JSONObject j) {
                if (!j.optBoolean("ok")) { withdrawRecordsText.setText("提现记录：暂无"); return; }
                updateAccountText(j.optJSONObject("user"));
                JSONArray records = j.optJSONArray("records");
                if (records == null || records.length() == 0) { withdrawRecordsText.setText("提现记录：暂无"); return; }
                StringBuilder sb = new StringBuilder();
                sb.append("提现记录：\n");
                int max = Math.min(records.length(), 8);
                for (int i = 0; i < max; i++) {
                    JSONObject item = records.optJSONObject(i);
                    if (item == null) continue;
                    sb.append(item.optString("createdAt")).append("  ").append(item.optString("amountYuan")).append("元  ").append(item.optString("statusText", "待打款")).append("\n");
                    sb.append("支付宝：").append(item.optString("alipayAccount")).append(" / ").append(item.optString("realName")).append("\n");
                }
                withdrawRecordsText.setText(sb.toString());
            }
        });
    }

    private void showRewardAd() {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) { toast("请先登录"); return; }
        if (isRewardAdShowing) { toast("激励视频正在播放中"); return; }

        isRewardAdShowing = true;
        statusText.setText("正在检查观看资格...");

        apiRequest("can_watch", "username=" + enc(username) + "&token=" + enc(token), new JsonCallback() {
            public void onResult(JSONObject j) {
                updateAccountText(j.optJSONObject("user"));
                if (!j.optBoolean("ok")) { isRewardAdShowing = false; statusText.setText(j.optString("msg", "检查失败")); toast(j.optString("msg", "检查失败")); return; }
                if (!j.optBoolean("canWatch")) { isRewardAdShowing = false; statusText.setText(j.optString("msg", "暂时不能观看")); toast(j.optString("msg", "暂时不能观看")); return; }

                statusText.setText("正在请求激励视频...");

                // 通过AdManager展示激励视频
                AdManager.getInstance().init(MainActivity.this);
                AdManager.getInstance().showRewardVideo(MainActivity.this, userId, new AdManager.AdRewardCallback() {
                    @Override
                    public void onRewardEarned() {
                        // 奖励由服务端确认，这里只更新UI
                        statusText.setText("激励视频播放完成，等待服务端确认奖励");
                        Toast.makeText(MainActivity.this, "已完成观看，稍后刷新余额", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAdClosed() {
                        isRewardAdShowing = false;
                        lastRewardAdFinishedTime = System.currentTimeMillis();
                        dailyRewardCount++;
                        quizIndex++;
                        prefs.edit()
                            .putLong("lastRewardAdFinishedTime", lastRewardAdFinishedTime)
                            .putInt("dailyRewardCount", dailyRewardCount)
                            .putInt("quizIndex", quizIndex)
                            .putString("dailyRewardDate", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()))
                            .apply();
                        loadQuizQuestion();
                        loadStatus();
                        loadWithdrawRecords();
                        // 启动冷却计时器
                        if (adHandler == null) adHandler = new Handler(Looper.getMainLooper());
                        Runnable cooldownTimer = new Runnable() {
                            @Override public void run() {
                                long remaining = REWARD_COOLDOWN_MS - (System.currentTimeMillis() - lastRewardAdFinishedTime);
                                if (remaining > 0) {
                                    adHandler.postDelayed(this, 1000);
                                }
                            }
                        };
                        adHandler.post(cooldownTimer);
                    }
                });
            }

            public void onFailed() { isRewardAdShowing = false; }
        });
    }

    private boolean lastInterstitialEarned = true;

    private void showInterstitialAd() {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) return;

        isInterstitialShowing = true;
        
        // 展示插屏广告
        AdManager.getInstance().setInterstitialClickCallback(() -> {
                lastInterstitialEarned = true;
                apiRequest("claim_ad_bonus", "username=" + enc(username) + "&token=" + enc(token) + "&adType=interstitial", new JsonCallback() {
                    public void onResult(JSONObject j) {
                        if (j.optBoolean("ok")) {
                            lastInterstitialEarned = true;
                            toast(j.optString("msg", "叠包积分到账成功"));
                            updateAccountText(j.optJSONObject("user"));
                        } else {
                            lastInterstitialEarned = false;
                        }
                    }
                });
        });
        AdManager.getInstance().setInterstitialClosedCallback(() -> {
            if (!lastInterstitialEarned) {
                toast("叠包积分到账失败，请点击广告等待3秒即可");
                if (adCountdownText != null) {
                    adCountdownText.setText("叠包积分到账失败，请点击广告等待3秒即可");
                }
            }
        });
        AdManager.getInstance().showInterstitial(this, userId);
    }

    // 插屏广告倒计时
    private int interstitialCountdown = 0;
    private boolean isInterstitialShowing = false;

    private void startAdTimers() {
        if (adHandler == null) adHandler = new Handler(Looper.getMainLooper());
        if (interstitialTimerRunnable != null) adHandler.removeCallbacks(interstitialTimerRunnable);

        interstitialCountdown = 25;

        interstitialTimerRunnable = new Runnable() {
            @Override public void run() {
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(token)) {
                    interstitialCountdown--;
                    if (adCountdownText != null) {
                        if (interstitialCountdown > 3) {
                            adCountdownText.setText(interstitialCountdown + "秒后弹出广告叠积分 | 观看激励视频叠加积分会更快");
                        } else if (interstitialCountdown > 0) {
                            adCountdownText.setText(interstitialCountdown + "秒后即将弹出广告叠积分 | 观看激励视频叠加积分会更快");
                        } else {
                            adCountdownText.setText("");
                        }
                    }
                    if (interstitialCountdown <= 0) {
                        // 自动弹出广告，无论是否在答题
                        if (!lastInterstitialEarned && adCountdownText != null) {
                            adCountdownText.setText("上次叠包积分未到账，请确认是否点击了广告");
                        }
                        showInterstitialAd();
                        interstitialCountdown = 25;  // 重置为25秒
                        lastInterstitialEarned = false;  // 默认为false，点击广告后更新
                    }
                }
                if (adHandler != null && interstitialTimerRunnable != null) {
                    adHandler.postDelayed(this, 1000);
                }
            }
        };
        adHandler.postDelayed(interstitialTimerRunnable, 1000);
    }

    private void stopAdTimers() {
        if (adHandler != null && interstitialTimerRunnable != null) {
            adHandler.removeCallbacks(interstitialTimerRunnable);
        }
    }

    private void loadQuizQuestion() {
        int safeIndex = ((quizIndex % IDIOM_QUESTIONS.length) + IDIOM_QUESTIONS.length) % IDIOM_QUESTIONS.length;
        String[] item = IDIOM_QUESTIONS[safeIndex];
        String question = item[0];
        currentAnswer = item[1];

        quizTitleText.setText("第 " + (quizIndex + 1) + " / " + IDIOM_QUESTIONS.length + " 题");
        quizQuestionText.setText(question);

        String[] options = new String[] { item[1], item[2], item[3], item[4] };
        Random random = new Random(System.currentTimeMillis() + quizIndex);
        for (int i = options.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            String temp = options[i];
            options[i] = options[j];
            options[j] = temp;
        }

        answerAButton.setText("A. " + options[0]);
        answerBButton.setText("B. " + options[1]);
        answerCButton.setText("C. " + options[2]);
        answerDButton.setText("D. " + options[3]);

        answerAButton.setTag(options[0]);
        answerBButton.setTag(options[1]);
        answerCButton.setTag(options[2]);
        answerDButton.setTag(options[3]);
    }

    private void submitAnswer(TextView selectedButton) {
        if (selectedButton == null || selectedButton.getTag() == null) return;
        String selected = selectedButton.getTag().toString();
        boolean isRight = selected.equals(currentAnswer);
        
        String title = isRight ? "回答正确" : "回答错误";
        String message = isRight ? "恭喜答对！是否观看激励视频领取奖励？" : "答错了没关系！是否观看激励视频领取奖励？";
        
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("观看激励视频领取奖励", (dialog, which) -> showRewardAd())
                .setNegativeButton("暂不观看", (dialog, which) -> {
                    quizIndex++;
                    prefs.edit().putInt("quizIndex", quizIndex).apply();
                    loadQuizQuestion();
                })
                .setCancelable(true)
                .show();
    }

    private void updateAccountText(JSONObject user) {
        if (user == null) return;

        String info = "账号：" + user.optString("username")
                + "\n积分余额：" + user.optInt("balancePoints") + " 积分"
                + "\n待打款积分：" + user.optInt("pendingWithdrawPoints") + " 积分"
                + "\n我的邀请码：" + user.optString("inviteCode", "")
                + "\n邀请链接：" + user.optString("inviteLink", "")
                + "\n已邀请：" + user.optInt("referralCount") + " 人"
                + "\n邀请收益：" + user.optInt("referralBonusPoints") + " 积分"
                + "\n今日奖励次数：" + user.optInt("todayAds") + " / " + user.optInt("dailyLimit") + " 次"
                + "\n今日插屏次数：" + user.optInt("todayInterstitialClicks") + " 次（获得" + user.optInt("todayInterstitialPoints") + "积分）"
                + "\n今日提现：" + user.optInt("todayWithdraws") + " / " + user.optInt("dailyWithdrawLimit") + " 次";
        accountText.setText(info);

        int pendingPoints = user.optInt("pendingPoints", 0);
        int maxPendingPoints = user.optInt("maxPendingPoints", 5000);
        if (pendingPointsText != null) {
            pendingPointsText.setText("待领取积分：" + pendingPoints + " / " + maxPendingPoints);
        }

        currentInviteLink = user.optString("inviteLink", "");
    }

    private void copyInviteLink() {
        if (TextUtils.isEmpty(currentInviteLink)) { toast("邀请链接暂未生成，请刷新或重新登录"); loadStatus(); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) { toast("复制失败，请手动复制邀请链接"); return; }
        cm.setPrimaryClip(ClipData.newPlainText("邀请链接", currentInviteLink));
        toast("邀请链接已复制，可以发送给好友");
    }

    private void claimPendingPoints() {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(token)) { toast("请先登录"); return; }
        claimPointsButton.setEnabled(false); claimPointsButton.setText("领取中...");
        apiRequest("claim_points", "username=" + enc(username) + "&token=" + enc(token), new JsonCallback() {
            public void onResult(JSONObject j) {
                claimPointsButton.setEnabled(true); claimPointsButton.setText("领取积分到余额");
                if (!j.optBoolean("ok")) { toast(j.optString("msg", "领取失败")); return; }
                toast(j.optString("msg", "领取成功")); updateAccountText(j.optJSONObject("user"));
            }

            public void onFailed() { claimPointsButton.setEnabled(true); claimPointsButton.setText("领取积分到余额"); }
        });
    }

    private void showPrivacyAgreeDialog() {
        new AlertDialog.Builder(this)
                .setTitle("隐私政策与用户协议")
                .setMessage("欢迎使用开心答题。\n\n我们会收集和使用必要信息，包括账号信息、设备信息、网络信息、激励视频记录、提现信息等，用于账号登录、答题奖励、反作弊、提现处理和服务安全。\n\n本应用接入第三方广告服务 SDK，用于激励视频展示、统计分析、反作弊和收益结算。\n\n请阅读并同意《隐私政策》和《用户协议》后继续使用。")
                .setCancelable(false)
                .setPositiveButton("同意并继续", (dialog, which) -> prefs.edit().putBoolean("privacyAgreed", true).apply())
                .setNegativeButton("不同意", (dialog, which) -> {
                    Toast.makeText(this, "不同意隐私政策将无法使用本应用", Toast.LENGTH_LONG).show();
                    finish();
                }).setNeutralButton("查看隐私政策", (dialog, which) -> {
                    showPrivacyPolicy(); privacyLink.postDelayed(() -> { if (!prefs.getBoolean("privacyAgreed", false)) showPrivacyAgreeDialog(); }, 800);
                }).show();
    }
    private void showPrivacyPolicy() { new AlertDialog.Builder(this).setTitle("隐私政策").setMessage(getPrivacyPolicyText()).setPositiveButton("我知道了", null).show(); }
    private void showUserAgreement() { new AlertDialog.Builder(this).setTitle("用户协议").setMessage("1. 用户应使用真实设备和真实网络环境使用本应用。\n\n2. 禁止使用模拟器、脚本、改机工具、群控工具、代理批量注册、批量获取激励奖励或其他作弊方式获取奖励。\n\n3. 平台有权对异常账号进行封禁、拒绝提现或要求补充核验。\n\n4. 最低提现3000积分（0.30元），每天最多提现3次。提现将在5-10分钟内自动打款到账。积分比例：1000积分=0.10元，5000积分=0.50元。\n\n5. 用户申请提现时，应提供真实有效的支付宝账号和姓名。\n\n6. 使用本应用即表示你同意遵守本协议及应用内相关规则。").setPositiveButton("我知道了", null).show(); }

    private String getPrivacyPolicyText() {
        return "隐私政策\n\n"
                + "版本日期：2026年7月3日\n"
                + "生效日期：2026年7月3日\n\n"
                + "一、我们收集的信息\n"
                + "为提供账号登录、答题、激励奖励、反作弊、提现和服务安全功能，我们可能收集账号、加密后的密码、登录状态、用户ID、IP地址、设备信息、网络信息、激励视频记录、奖励记录、提现金额、支付宝账号、支付宝姓名、封禁状态等必要信息。\n\n"
                + "二、第三方广告服务\n"
                + "为提供激励视频展示、奖励统计、反作弊识别和收益结算功能，本应用会接入第三方广告服务 SDK。第三方广告服务 SDK 可能根据展示、统计分析、反作弊和归因需要处理设备信息、网络信息、展示/点击/转化数据、设备标识符等信息。\n\n"
                + "三、信息用途\n"
                + "我们收集的信息主要用于账号注册登录、判断激励奖励资格、记录奖励结果、处理提现申请、防止作弊、保障账号和服务安全、统计每日运营数据。\n\n"
                + "四、信息保存\n"
                + "相关信息将保存在中国境内服务器。我们仅在实现服务目的所需期限内保存信息，或在法律法规要求的期限内保存。\n\n"
                + "五、用户权利\n"
                + "你可以通过应用内功能查看余额、观看次数、提现记录。如需查询、更正、删除个人信息或注销账号，可联系应用运营方处理。\n\n"
                + "六、未成年人保护\n"
                + "未成年人应在监护人指导下使用本应用。若监护人认为未成年人信息被不当处理，可联系应用运营方处理。\n\n"
                + "七、联系我们\n"
                + "如你对隐私政策或个人信息处理有疑问，可通过应用运营方公布的方式联系我们。";
    }


    private void apiRequest(final String action, String query, final JsonCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String uname = getParamFromQuery(query, "username");
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                    String apiSign = sha256(API_SECRET + ":" + action + ":" + uname + ":" + timestamp);
                    String fullQuery = "action=" + enc(action) + "&" + query + "&ver=" + APP_VERSION + "&timestamp=" + enc(timestamp) + "&apiSign=" + enc(apiSign);
                    // 登录和注册带密码，放在 POST 请求体中，不进入 URL
                    boolean post = action.equals("login") || action.equals("register");
                    URL url = new URL(post ? API_URL : API_URL + "?" + fullQuery);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    StringBuilder sb = new StringBuilder(); String line;
                    try {
                        conn.setConnectTimeout(10000); conn.setReadTimeout(10000); conn.setRequestMethod(post ? "POST" : "GET");
                        if (post) { conn.setDoOutput(true); try (OutputStream out = conn.getOutputStream()) { out.write(fullQuery.getBytes("UTF-8")); } }
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                            while ((line = reader.readLine()) != null) sb.append(line);
                        }
                    } finally {
                        conn.disconnect();
                    }
                    final JSONObject json = new JSONObject(sb.toString());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (json.optBoolean("needUpdate")) {
                                String downloadUrl = json.optString("downloadUrl", "");
                                openDownloadUrl(downloadUrl);
                                showUpdateDialog(downloadUrl);
                                callback.onFailed();
                                return;
                            }
                            callback.onResult(json);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() { statusText.setText("网络请求失败"); toast("网络请求失败：" + e.getMessage()); callback.onFailed(); }
                    });
                }
            }
        }).start();
    }

    private String enc(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return ""; } }
    private String getParamFromQuery(String query, String key) { String prefix = key + "="; String[] parts = query.split("&"); for (String part : parts) { if (part.startsWith(prefix)) { try { return URLDecoder.decode(part.substring(prefix.length()), "UTF-8"); } catch (Exception e) { return part.substring(prefix.length()); } } } return ""; }
    private String sha256(String text) { try { MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] bytes = digest.digest(text.getBytes("UTF-8")); StringBuilder sb = new StringBuilder(); for (byte b : bytes) { String hex = Integer.toHexString(b & 0xff); if (hex.length() == 1) sb.append('0'); sb.append(hex); } return sb.toString(); } catch (Exception e) { return ""; } }
    private String getDeviceInfo() { return Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " / SDK " + Build.VERSION.SDK_INT; }
    private String getDeviceModel() { return Build.MANUFACTURER + " " + Build.MODEL; }
    private String loadDeviceId() { return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); }

    private void initShakeSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    private void unregisterShakeSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX = Math.abs(x - lastAccelX);
        float deltaY = Math.abs(y - lastAccelY);
        float deltaZ = Math.abs(z - lastAccelZ);
        lastAccelX = x;
        lastAccelY = y;
        lastAccelZ = z;
        float acceleration = deltaX + deltaY + deltaZ;
        long currentTime = System.currentTimeMillis();
        if (acceleration > SHAKE_THRESHOLD && currentTime - lastShakeTime > SHAKE_COOLDOWN_MS) {
            lastShakeTime = currentTime;
            onShakeDetected();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void onShakeDetected() {
        showRewardAd();
    }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    private static String[][] createBaseIdiomQuestions() {
        String[][] base = new String[][] {
            {"___形容非常高兴", "欣喜若狂", "怒发冲冠", "心如止水", "愁眉苦脸"},
            {"___形容非常贫穷", "家徒四壁", "金碧辉煌", "富甲一方", "腰缠万贯"},
            {"___形容人多且密集", "人山人海", "寥寥无几", "门可罗雀", "空前绝后"},
            {"___形容非常害怕", "惊恐万状", "泰然自若", "从容不迫", "镇定自若"},
            {"___形容非常生气", "暴跳如雷", "喜笑颜开", "心平气和", "眉开眼笑"},
            {"___形容非常疲劳", "筋疲力尽", "精神抖擞", "精力充沛", "神采奕奕"},
            {"___形容非常聪明", "足智多谋", "愚不可及", "呆头呆脑", "笨头笨脑"},
            {"___形容非常勇敢", "勇往直前", "畏缩不前", "胆小如鼠", "临阵脱逃"},
            {"___形容非常美丽", "倾国倾城", "丑陋不堪", "其貌不扬", "面目可憎"},
            {"___形容非常干净", "一尘不染", "污七八糟", "脏乱不堪", "邋里邋遢"},
            {"___形容非常吵闹", "人声鼎沸", "鸦雀无声", "万籁俱寂", "悄无声息"},
            {"___形容非常安静", "鸦雀无声", "人声鼎沸", "锣鼓喧天", "震耳欲聋"},
            {"___形容非常匆忙", "行色匆匆", "从容不迫", "不慌不忙", "慢条斯理"},
            {"___形容非常有耐心", "锲而不舍", "半途而废", "浅尝辄止", "一曝十寒"},
            {"___形容非常吝啬", "一毛不拔", "慷慨解囊", "挥金如土", "一掷千金"},
            {"___形容非常大方", "慷慨解囊", "一毛不拔", "斤斤计较", "锱铢必较"},
            {"___形容非常狡猾", "老奸巨猾", "忠厚老实", "天真烂漫", "胸无城府"},
            {"___形容非常诚实", "表里如一", "口是心非", "阳奉阴违", "两面三刀"},
            {"___形容非常团结", "齐心协力", "离心离德", "各自为政", "一盘散沙"},
            {"___形容非常分散", "四分五裂", "团结一致", "众志成城", "同心协力"},
            {"___形容非常坚固", "坚如磐石", "不堪一击", "摇摇欲坠", "土崩瓦解"},
            {"___形容非常脆弱", "不堪一击", "坚如磐石", "稳如泰山", "固若金汤"},
            {"___形容非常迅速", "风驰电掣", "慢条斯理", "姗姗来迟", "步履蹒跚"},
            {"___形容非常缓慢", "姗姗来迟", "风驰电掣", "一日千里", "健步如飞"},
            {"___形容非常寒冷", "天寒地冻", "烈日炎炎", "骄阳似火", "汗流浃背"},
            {"___形容非常炎热", "烈日炎炎", "天寒地冻", "冰天雪地", "寒风刺骨"},
            {"___形容非常有学问", "学富五车", "才疏学浅", "胸无点墨", "不学无术"},
            {"___形容非常无知", "胸无点墨", "学富五车", "博学多才", "满腹经纶"},
            {"___形容非常忠诚", "忠心耿耿", "心怀不轨", "朝三暮四", "见异思迁"},
            {"___形容非常虚伪", "虚情假意", "真心实意", "开诚布公", "推心置腹"},
            {"___形容非常有名", "闻名遐迩", "默默无闻", "无名小卒", "不见经传"},
            {"___形容非常无名", "默默无闻", "闻名遐迩", "举世闻名", "家喻户晓"},
            {"___形容非常高兴的样子", "喜出望外", "悲痛欲绝", "愁眉不展", "唉声叹气"},
            {"___形容非常悲伤", "悲痛欲绝", "喜出望外", "欢天喜地", "心花怒放"},
            {"___形容非常吃惊", "目瞪口呆", "泰然处之", "镇定自若", "不动声色"},
            {"___形容非常镇定", "从容不迫", "惊慌失措", "手忙脚乱", "张皇失措"},
            {"___形容非常慌乱", "手忙脚乱", "从容不迫", "泰然自若", "镇定自若"},
            {"___形容非常节约", "省吃俭用", "铺张浪费", "大手大脚", "挥金如土"},
            {"___形容非常浪费", "铺张浪费", "省吃俭用", "克勤克俭", "精打细算"},
            {"___形容非常有毅力", "坚持不懈", "半途而废", "虎头蛇尾", "有始无终"},
            {"___形容非常有信心", "信心百倍", "灰心丧气", "垂头丧气", "自暴自弃"},
            {"___形容非常失望", "大失所望", "如愿以偿", "称心如意", "心满意足"},
            {"___形容非常满意", "心满意足", "大失所望", "怨声载道", "事与愿违"},
            {"___形容非常抱怨", "怨声载道", "心满意足", "称心如意", "皆大欢喜"},
            {"___形容非常偏袒", "厚此薄彼", "一视同仁", "不偏不倚", "大公无私"},
            {"___形容非常自私", "自私自利", "大公无私", "舍己为人", "克己奉公"},
            {"___形容非常无私", "舍己为人", "自私自利", "损人利己", "唯利是图"},
            {"___形容非常危险", "千钧一发", "安如泰山", "稳如磐石", "高枕无忧"},
            {"___形容非常安全", "高枕无忧", "千钧一发", "危在旦夕", "岌岌可危"},
            {"___形容非常难得", "千载难逢", "司空见惯", "屡见不鲜", "比比皆是"}
        };

        String[][] expanded = new String[200][];
        for (int i = 0; i < expanded.length; i++) {
            expanded[i] = base[i % base.length];
        }
        return expanded;
    }

    private interface JsonCallback { void onResult(JSONObject json); default void onFailed() { } }

    private void showUpdateDialog(String downloadUrl) {
        new AlertDialog.Builder(this)
                .setTitle("版本更新")
                .setMessage("当前版本过低，请下载最新版本继续使用。\n\n下载地址：\n" + downloadUrl)
                .setCancelable(false)
                .setPositiveButton("立即下载", (dialog, which) -> openDownloadUrl(downloadUrl))
                .setNegativeButton("退出", (dialog, which) -> finish())
                .show();
    }

    private void openDownloadUrl(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) { toast("下载地址为空"); return; }
        try { Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(intent); }
        catch (Exception e) { toast("请手动访问：" + downloadUrl); }
    }

    /**
     * 模拟器检测，当前始终返回false
     */
    private boolean isEmulator() {
        return false;
    }

    /**
     * 检测是否有SIM卡插入
     */
    private boolean hasSimCard() {
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (tm == null) return false;
            // 检查两个卡槽的SIM卡状态
            for (int i = 0; i < 2; i++) {
                try {
                    int state = tm.getSimState(i);
                    if (state == TelephonyManager.SIM_STATE_READY || state == TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
                        return true;
                    }
                } catch (Exception e) {
                    // 忽略单个卡槽的异常
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}

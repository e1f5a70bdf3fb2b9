/*
 * Keeps the anti-addiction status for the logged-in user. GamingTimer ticks call checkStatus,
 * which either hands the check to the adult or minor time component on the main thread or runs
 * updateStatus on the ticking thread. updateStatus turns today's and the single session's play
 * time into a status string, saves it per user and app in shared preferences, and tells the
 * GamingStatusListener when it changes. Lifecycle events (init, release, foreground changes and
 * network changes) are passed as new AddictionState objects to the current state's handle. The
 * singleton's AddictionInfo, needCheck flag and offline start time are shared by all these paths.
 */
package com.kwai.opensdk.certification.antiaddiction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.certification.AddictionInfo;
import com.kwai.opensdk.certification.CertificationChecker;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.CertificationResult;
import com.kwai.opensdk.certification.antiaddiction.c.GamingTimeMonitor;
import com.kwai.opensdk.certification.antiaddiction.c.GamingTimeWarner;
import com.kwai.opensdk.certification.antiaddiction.state.AddictionState;
import com.kwai.opensdk.certification.antiaddiction.state.AdultCheckState;
import com.kwai.opensdk.certification.antiaddiction.state.GuestState;
import com.kwai.opensdk.certification.antiaddiction.state.MinorState;
import com.kwai.opensdk.certification.antiaddiction.state.OnlineState;
import com.kwai.opensdk.certification.antiaddiction.state.PendingState;
import com.kwai.opensdk.certification.antiaddiction.state.TimeoutState;
import com.kwai.opensdk.certification.antiaddiction.state.VerifyState;
import com.kwai.opensdk.common.AppForegroundTracker;
import com.kwai.opensdk.common.ServerTimeManager;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.NetworkTypeUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 防沉迷系统
 * <p>
 *     防沉迷管理器
 *     根据游戏时长计算防沉迷状态，保存状态并通知监听者
 */
public class AntiAddictionManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one manager.
     */
    private static AntiAddictionManager instance = new AntiAddictionManager();

    /**
     * Bound to the main looper, so runnables posted by checkStatus and release run on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean playing = true;

    private AddictionState state; // 管理防沉迷的状态

    /**
     * Overwritten from shared preferences on every updateStatus call. When false, updateStatus
     * stops after restoring the status; when true, it computes a new one.
     */
    private boolean needCheck = true;

    private boolean useHandler = true; // 是否在主线程交由提醒组件检查游戏时长

    private String userId;

    /**
     * Server time in ms when the current rest period began; 0 means it has not yet been read back
     * from preferences in this process.
     */
    private long offlineStartTime;

    private AddictionInfo addictionInfo = new AddictionInfo();

    /**
     * The initial state is assigned directly, so unlike setState its enter() is not called.
     */
    private AntiAddictionManager() {
        state = new PendingState(this);
    }

    public static AntiAddictionManager getInstance() {
        return instance;
    }

    /**
     * 根据游戏时长计算并更新防沉迷状态
     */
    private synchronized void updateStatus() {
        // 获取当前登录用户今日游戏时长和单次游戏时长
        addictionInfo.todayPlayTime = GamingTimer.getInstance().getPlayedTime();
        // Today's time comes from the day record and the session time from the timer's running
        // total, both in ms.
        addictionInfo.singlePlayTime = GamingTimer.getInstance().getTotalTime();

        CertificationResult result = CertificationManager.getCachedResult(this.userId);
        // A user with no cached certification result is treated as a minor.
        addictionInfo.adult = result != null && result.isAdult();
        needCheck = SharedPrefsUtil.isGameShow(CertificationManager.getAppContext(), AntiAddictionManager.getInstance().getUserId(), CertificationManager.appId);

        // An empty status, at first use or after release clears it, triggers the restore from
        // preferences and the day check; otherwise both are skipped.
        if (TextUtils.isEmpty(addictionInfo.status)) {
            addictionInfo.status = SharedPrefsUtil.getLastStatus(CertificationManager.getAppContext(),
                    AntiAddictionManager.getInstance().getUserId(), CertificationManager.appId);
            if (TextUtils.isEmpty(addictionInfo.status)) {
                addictionInfo.status = "NORMAL";
            }

            // 跨天时重置状态
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
            // The day is taken from server time, formatted in the device's default time zone. A
            // saved day that differs resets the status to NORMAL and re-enables checking, and all
            // three values are written back.
            String day = dataFormat.format(new Date(ServerTimeManager.getInstance().getServerTime(false)));
            // The last-seen day is stored per user, as are the flag and status the reset rewrites.
            if (!day.equals(SharedPrefsUtil.getGameShowLastTime(CertificationManager.getAppContext(),
                    AntiAddictionManager.getInstance().getUserId(), CertificationManager.appId))) {
                addictionInfo.status = "NORMAL";
                needCheck = true;
                SharedPrefsUtil.saveGameShow(CertificationManager.getAppContext(), AntiAddictionManager.getInstance().getUserId(), needCheck, CertificationManager.appId);
                SharedPrefsUtil.saveLastStatus(CertificationManager.getAppContext(),
                        AntiAddictionManager.getInstance().getUserId(), addictionInfo.status, CertificationManager.appId);
                SharedPrefsUtil.saveGameShowLastTime(CertificationManager.getAppContext(),
                        AntiAddictionManager.getInstance().getUserId(), day, CertificationManager.appId);
            }

            // A restored status other than NORMAL is re-announced only when checking is off, so
            // the listener learns again of a block that outlasts a restart. A restored status with
            // checking on is recomputed below and announced if it changes.
            if (!addictionInfo.status.equals("NORMAL")) {
                GamingStatusListener gamingListener = CertificationManager.getGamingListener();
                if (gamingListener != null && !needCheck) {
                    gamingListener.onStatusChange(addictionInfo.status, addictionInfo);
                }
            }
        }

        if (!needCheck) {
            // 不需要防沉迷处理
            return;
        }

        if (offlineStartTime == 0) {
            // 读取上次记录的下线时间
            offlineStartTime = SharedPrefsUtil.getRestTime(CertificationManager.getAppContext(),
                    getInstance().getUserId(), CertificationManager.appId);
        }
        long now = ServerTimeManager.getInstance().getServerTime(false);

        // Starts from NORMAL on every call, so a status is kept only if a rule below sets it
        // again; OFFLINE therefore turns into NORMAL once the rest has passed.
        String status = "NORMAL";
        if ("OFFLINE".equals(addictionInfo.status)) {
            // Example with the default limit: the threshold is 900,000 ms. A rest begun 300,000 ms
            // ago leaves restRemainTime at 600,000 and keeps OFFLINE. A rest begun more than
            // 900,000 ms ago ends, and the rest clock restarts at now.
            if (now - offlineStartTime > Constant.getOfflineThreshold()) {
                // 时间到了
                addictionInfo.restRemainTime = Constant.getOfflineThreshold();
                saveOfflineTime();
            } else {
                // 时间没到
                addictionInfo.restRemainTime = (Constant.getOfflineThreshold() + offlineStartTime - now);
                status = "OFFLINE";
            }
        }

        /**
         * 是否到了规定的游戏时间阈值，到了则强制下线
         */
        if ("NORMAL".equals(status) && (addictionInfo.todayPlayTime >= Constant.getLimitMillis() * (addictionInfo.adult ? 8 : 6))) {
            // Play time grows by 1/60 of a limit unit per tick, so the exact-multiple test passes
            // once per unit. Minors are forced out at 6 units and at each later unit; adults only
            // at exactly 8 units or at 16 and beyond, so 12 units only logs.
            if (addictionInfo.todayPlayTime % Constant.getLimitMillis() == 0) {
                long hour = addictionInfo.todayPlayTime / Constant.getLimitMillis();
                if (!addictionInfo.adult || (hour == 8 || hour >= 16)) {
                    status = "TOTAL_FORCE";
                } else {
                    LogUtil.e("AntiAddictionSystem", "hour:" + hour);
                }
            }
        }
        /**
         * 是否到了规定的单次游戏时长
         */
        if ("NORMAL".equals(status) && (addictionInfo.singlePlayTime >= Constant.getLimitMillis() * (addictionInfo.adult ? 3 : 1.5))) {
            // For minors, multiples of 1.5 units also pass. Example: a minor is warned at 1.5
            // units and forced out at 2; an adult is warned at 3 and 6 units but not at 4 or 5,
            // where the remainder modulo 3 is not 0.
            if (addictionInfo.singlePlayTime % Constant.getLimitMillis() == 0 ||
                    !addictionInfo.adult && addictionInfo.singlePlayTime % (Constant.getLimitMillis() * 1.5f) == 0) {

                float singleHours = 1.0f * addictionInfo.singlePlayTime / Constant.getLimitMillis();
                if (!addictionInfo.adult && singleHours >= 2) {
                    status = "SINGLE_FORCE";
                } else if (!addictionInfo.adult && singleHours >= 1.5) {
                    status = "SINGLE_WARN";
                } else if (addictionInfo.adult && singleHours % 3 == 0) {
                    status = "SINGLE_WARN";
                }
            }
        }
        // Only a change is saved and announced, so repeated ticks in the same status notify once.
        if (!addictionInfo.status.equals(status)) {
            addictionInfo.status = status;
            // For every status this method can set except NORMAL, including SINGLE_WARN, checking
            // is switched off and saved. Later calls then return early until markNeedCheck runs or
            // a new day turns checking back on.
            if (!"NORMAL".endsWith(status)) {
                needCheck = false;
                SharedPrefsUtil.saveGameShow(CertificationManager.getAppContext(),
                        AntiAddictionManager.getInstance().getUserId(), needCheck, CertificationManager.appId);
            }
            LogUtil.i("AntiAddictionSystem", "status change:" + addictionInfo.status);
            SharedPrefsUtil.saveLastStatus(CertificationManager.getAppContext(),
                    AntiAddictionManager.getInstance().getUserId(), addictionInfo.status, CertificationManager.appId);
            GamingStatusListener gamingListener = CertificationManager.getGamingListener();
            if (gamingListener != null) {
                gamingListener.onStatusChange(addictionInfo.status, addictionInfo);
            }
        }
    }

    /**
     * Restarts the rest clock at the current server time and saves it for the user.
     */
    private void saveOfflineTime() {
        offlineStartTime = ServerTimeManager.getInstance().getServerTime(false);
        SharedPrefsUtil.saveRestTime(CertificationManager.getAppContext(), getInstance().getUserId(),
                offlineStartTime, CertificationManager.appId);
    }

    /**
     * Both the field and the saved flag must change, because updateStatus reloads needCheck from
     * preferences.
     */
    private void markNeedCheck() {
        needCheck = true;
        SharedPrefsUtil.saveGameShow(CertificationManager.getAppContext(),
                AntiAddictionManager.getInstance().getUserId(), needCheck, CertificationManager.appId);
    }

    // 网络状态变化时由 NetworkBroadcastReceiver 调用，更新防沉迷状态
    public void onNetworkChange(Context context, Intent intent) {
        if (!GlobalConfig.needAntiAddiction()) {
            return;
        }
        // With no active network the current state is handed a MinorState, otherwise an
        // AdultCheckState; the intent is not read.
        if (NetworkTypeUtil.getActiveNetworkType(context) == null) {
            state.handle(new MinorState(this));
        } else {
            state.handle(new AdultCheckState(this));
        }
    }

    // 切换状态并进入新状态
    public void setState(AddictionState state) {
        // The field is replaced before enter() runs, and later handle calls in this class go to
        // the new state.
        this.state = state;
        LogUtil.d("AntiAddiction", " 当前的状态：" + state.getClass().getName());
        this.state.enter();
    }

    // 初始化的方法
    public void init(final String appId, final String userId, final String token) {
        // Set first, because the timer, preferences and status code read it through getUserId.
        this.userId = userId;
        // 开启前台的监听器
        AppForegroundTracker.getInstance().addListener(foregroundListener);
        // 根据缓存的result判断是否已经完成认证服务
        if (CertificationManager.getCachedResult(userId) == null) {
            // 后台查询认证信息
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread on AsyncTask's serial executor; until a result is
                    // cached, the status code treats the user as a minor.
                    CertificationChecker.queryCertification(CertificationManager.getAppContext(), appId, userId, token);
                }
            });
        }
        // The fresh AddictionInfo drops any status held for a previous user before the OnlineState
        // is handed over.
        if (GlobalConfig.needAntiAddiction()) {
            // 重置防沉迷的数据模型AddictionInfo
            addictionInfo = new AddictionInfo();
            // 设置状态
            state.handle(new OnlineState(this));
        }
    }

    public void setUseHandler(boolean flag) {
        useHandler = flag;
    }

    public void applyConfig(boolean enable, int defaultLimit) {

        // Only a timer that has already counted time is paused and resumed, and pausing also saves
        // play time. The new limitMinutes changes both the tick period and the amount each tick
        // adds.
        if (GamingTimer.getInstance().getTotalTime() > 0) {
            // 第一步：暂停计时
            GamingTimer.getInstance().pauseTiming();
        }

        if (enable) {
            Constant.limitMinutes = defaultLimit;
        } else {
            // When disabled, the base returns to the default of 60.
            Constant.limitMinutes = 60;
        }
        // 第二步：重新加载提醒阈值
        GamingTimeMonitor.getInstance().reloadLimits();
        GamingTimeWarner.getInstance().reloadLimits();

        if (GamingTimer.getInstance().getTotalTime() > 0) {
            // 第三步：恢复计时
            GamingTimer.getInstance().resumeTiming();
        }
    }

    // 能不能游戏？-- 是否已成年做分别处理
    public boolean canPlay(Activity activity) {
        if (!GlobalConfig.needAntiAddiction()) {
            return true;
        }
        // Adulthood is read here from the saved adult flag, while checkStatus uses the cached
        // certification result.
        boolean isAdult = SharedPrefsUtil.isAdults(CertificationManager.getAppContext(),
                userId, CertificationManager.appId);
        if (isAdult) {
            return GamingTimeMonitor.getInstance().canPlay(activity);
        } else {
            return GamingTimeWarner.getInstance().canPlay(activity);
        }
    }

    // 释放资源
    public void release() {
        AppForegroundTracker.getInstance().removeListener(foregroundListener);
        // The TimeoutState is handed over at once; the warned flags and the status are cleared
        // later on the main thread.
        state.handle(new TimeoutState(this));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GamingTimeMonitor.getInstance().clearWarned();
                GamingTimeWarner.getInstance().clearWarned();
                // A null status makes the next updateStatus reload the saved status and the day
                // check. Cleared under the lock updateStatus holds on the timer thread.
                synchronized (AntiAddictionManager.this) {
                    addictionInfo.status = null;
                }
            }
        });
    }

    private AppForegroundTracker.ForegroundListener foregroundListener = new AppForegroundTracker.ForegroundListener() {
        @Override
        public void onForegroundChanged(boolean foreground, int id, long activeMillis, Activity activity) {
            // Set before the enabled check, so isPlaying follows foreground changes even when
            // anti-addiction is off.
            playing = foreground;
            if (!GlobalConfig.needAntiAddiction()) {
                return;
            }

            // Going to the foreground hands a VerifyState to the current state; going to the
            // background hands a GuestState.
            if (foreground) {
                state.handle(new VerifyState(AntiAddictionManager.this));
            } else {
                state.handle(new GuestState(AntiAddictionManager.this));
            }
        }
    };

    void checkStatus() {
        if (useHandler) {// 在主线程中检查游戏时长
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Adults are checked by the monitor, and minors or users with no cached result
                    // by the warner.
                    CertificationResult result = CertificationManager.getCachedResult(userId);
                    boolean isAdult = result != null && result.isAdult();
                    if (isAdult) {
                        GamingTimeMonitor.getInstance().checkGamingTime();
                    } else {
                        GamingTimeWarner.getInstance().checkGamingTime();
                    }
                }
            });
        } else {
            // Without the handler, the status is computed on the calling thread, which is the
            // timer thread when a GamingTimer tick calls this.
            updateStatus();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public String getUserId() {
        return userId;
    }

    public Handler getHandler() {
        return mainHandler;
    }

    public void resetForceStatus() {
        // Always restarts the rest clock. Only a forced status becomes OFFLINE with the full rest
        // time, is saved, and has checking re-enabled so updateStatus counts the rest down; the
        // listener is not notified here.
        saveOfflineTime();
        if ("SINGLE_FORCE".equals(addictionInfo.status) || "TOTAL_FORCE".equals(addictionInfo.status)) {
            addictionInfo.status = "OFFLINE";
            addictionInfo.restRemainTime = Constant.getOfflineThreshold();
            SharedPrefsUtil.saveLastStatus(CertificationManager.getAppContext(),
                    AntiAddictionManager.getInstance().getUserId(), addictionInfo.status, CertificationManager.appId);
            markNeedCheck();
        }
    }

    public void onGameStop() {
        // Marks the stop time as the start of a rest and re-enables checking, without changing the
        // status.
        saveOfflineTime();
        markNeedCheck();
    }

    public AddictionInfo getAddictionInfo() {
        // Returns the live object that updateStatus writes, not a copy.
        return addictionInfo;
    }

}

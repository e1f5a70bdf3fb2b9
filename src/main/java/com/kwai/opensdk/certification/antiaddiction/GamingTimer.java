/*
 * Counts play time for one user with a java.util.Timer. Each tick adds limitMinutes×1000 ms to the
 * session total and to the day's PlayTimeRecord, saves the record once the save interval has
 * passed, then calls AntiAddictionManager.checkStatus. startTiming loads the saved record and
 * schedules the task; pauseTiming and resumeTiming cancel and reschedule it while keeping both
 * totals; endTiming saves and clears everything. The public mutators and the tick's counting share
 * the instance lock.
 */
package com.kwai.opensdk.certification.antiaddiction;

import android.text.TextUtils;

import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.antiaddiction.a.PlayTimeRecord;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 游戏计时器
 * <p>
 *     帮忙生成定时器、记录新的游戏时间并保存至本地，触发防沉迷状态检查
 */
public class GamingTimer {
    /**
     * Session total in ms; it survives pause and resume and is reset only by endTiming.
     */
    private long totalTime = 0;

    private String userKey;
    private Timer timer;
    private TimerTask timerTask;
    private PlayTimeRecord userPlayTime; // 管理当前登录用户游戏记录的类
    private static GamingTimer instance = new GamingTimer();
    /**
     * Wall-clock ms of the last save; it starts at 0, so the first tick always saves.
     */
    private long lastSaveTime;


    private GamingTimer() {
    }

    public static GamingTimer getInstance() {
        return instance;
    }

    /**
     * Returns the record only if it parses and is dated today, otherwise null; it does not touch
     * instance fields.
     */
    public static PlayTimeRecord loadUserPlayTime(String userKey) {
        String timeInfo = SharedPrefsUtil.getUserGameTime
                (CertificationManager.getAppContext(), userKey, CertificationManager.appId);
        if (!TextUtils.isEmpty(timeInfo)) {
            try {
                JSONObject jsonObject = new JSONObject(timeInfo);
                PlayTimeRecord time = new PlayTimeRecord(jsonObject);
                if (time.isToday()) {
                    return time;
                }
            } catch (Exception e) {
                LogUtil.e("GamingTimer", " readUserPlayGameTime error");
            }
        }
        return null;
    }

    // 创建定时器
    private Timer createTimer() {
        timer = new Timer();
        return timer;
    }

    /**
     * 创建定时器任务
     *
     * 更新单次游戏时长和今日游戏时长，并通知AntiAddictionManager检查状态
     */
    private TimerTask createTimerTask() {
        // Stored in the field before being returned, so a running tick can tell whether it is
        // still the current task.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Counted under the timer's lock, so a start, pause or end on another thread waits
                // for the tick; a tick whose task was cancelled meanwhile counts nothing.
                synchronized (GamingTimer.this) {
                    if (timerTask != this) {
                        return;
                    }
                    // With the default 60, each tick adds 60,000 ms, matching the period; for any
                    // limitMinutes, a limit unit is 60 ticks.
                    totalTime = totalTime + Constant.getLimitMinutes() * 1000;

                    if (userPlayTime == null) {
                        userPlayTime = new PlayTimeRecord();
                        userPlayTime.refreshDate();
                    }

                    // On a day change the record restarts with just this tick, while totalTime
                    // keeps the session going past midnight.
                    if (!userPlayTime.isToday()) {
                        userPlayTime.refreshDate();
                        userPlayTime.setPlayTime(Constant.getLimitMinutes() * 1000);
                    } else {
                        userPlayTime.setPlayTime(userPlayTime.getPlayTime() + Constant.getLimitMinutes() * 1000);
                    }

                    // 每隔保存间隔保存一次游戏时长
                    if ((System.currentTimeMillis() - lastSaveTime) >= Constant.getSaveInterval()) {
                        savePlayInfo();
                    }
                }

                // Logging and the status check run after the lock is released, so the manager's
                // work does not hold the timer's lock.
                LogUtil.d("AntiAddiction", totalTime + "");
                LogUtil.i("GamingTimer", "total:" + (getPlayedTime() * 1.0f / Constant.getLimitMillis()) +
                        " single:" + (totalTime * 1.0f / Constant.getLimitMillis()));

                // 通知防沉迷管理器检查状态
                AntiAddictionManager.getInstance().checkStatus();
            }
        };
        return timerTask;
    }

    // 取消定时器
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            // Clearing the field makes a tick already in progress return without counting.
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    // 读取用户游戏时长
    private void loadPlayInfo() {
        String timeInfo = SharedPrefsUtil.getUserGameTime(
                CertificationManager.getAppContext(),
                userKey, CertificationManager.appId);
        if (!TextUtils.isEmpty(timeInfo)) {
            try {
                JSONObject jsonObject = new JSONObject(timeInfo);
                PlayTimeRecord time = new PlayTimeRecord(jsonObject);
                // If the stored record is absent, unreadable or not dated today, userPlayTime is
                // left as it was.
                if (time.isToday()) {
                    userPlayTime = time;
                }
            } catch (Exception e) {
                LogUtil.e("GamingTimer", " readUserPlayGameTime error");
            }
        }
    }

    // 保存用户游戏时长
    private void savePlayInfo() {
        // Writes a fresh record dated now; a record from an earlier day is saved as 0.
        long playTime = userPlayTime != null && userPlayTime.isToday() ? userPlayTime.getPlayTime() : 0;
        PlayTimeRecord time = new PlayTimeRecord();
        time.refreshDate();
        time.setPlayTime(playTime);
        SharedPrefsUtil.saveUserGameTime(CertificationManager.getAppContext(), userKey,
                time.toJson().toString(), CertificationManager.appId);
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * 开启定时器
     *
     * 读取用户游戏时长-->取消定时器-->创建定时器-->开始计时
     */
    public synchronized void startTiming(String userId) {
        LogUtil.d("AntiAddiction", "startTiming");

        userKey = userId;

        loadPlayInfo();

        // Cancelling first ensures only one timer runs.
        cancelTimer();

        Timer timer = createTimer();
        // The first tick comes one period after the start, not immediately.
        timer.schedule(createTimerTask(), Constant.getLimitMinutes() * 1000, Constant.getLimitMinutes() * 1000);
    }

    // 结束计时
    public synchronized void endTiming() {
        LogUtil.d("AntiAddiction", "endTiming");
        cancelTimer();
        // Saves before userPlayTime is cleared, because savePlayInfo reads it.
        savePlayInfo();
        userPlayTime = null;
        totalTime = 0;
        userKey = "";
        lastSaveTime = System.currentTimeMillis();
    }

    // 暂停计时
    public synchronized void pauseTiming() {
        LogUtil.d("AntiAddiction", "pauseTiming");
        cancelTimer();
        savePlayInfo();
    }

    // 恢复计时
    public synchronized void resumeTiming() {
        LogUtil.d("AntiAddiction", "resumeTiming");
        // Does not reload from preferences; the in-memory record and totalTime carry on.
        cancelTimer();
        Timer timer = createTimer();
        timer.schedule(createTimerTask(), Constant.getLimitMinutes() * 1000, Constant.getLimitMinutes() * 1000);
    }

    public long getTotalTime() {
        return totalTime;
    }

    public synchronized long getPlayedTime() {
        // Returns 0 when there is no record or it is not dated today.
        return userPlayTime != null && userPlayTime.isToday() ? userPlayTime.getPlayTime() : 0;
    }
}

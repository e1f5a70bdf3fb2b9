/*
 * Decides, on timer checks and at login, whether to show an anti-addiction tip. It uses the
 * session and daily times from GamingTimer, the relax time saved per user and app, and limits
 * derived from Constant. The single instance keeps the current dialog, a tipShowing flag and the
 * session steps already warned about. A plain tip only closes itself, while a confirm-only tip's
 * OK may save the relax time and then asks the gaming listener to log out.
 */
package com.kwai.opensdk.certification.antiaddiction.c;

import android.app.Activity;
import android.content.DialogInterface;

import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;
import com.kwai.opensdk.certification.antiaddiction.Constant;
import com.kwai.opensdk.certification.antiaddiction.GamingTimer;
import com.kwai.opensdk.certification.antiaddiction.a.PlayTimeRecord;
import com.kwai.opensdk.certification.antiaddiction.b.TipDialog;
import com.kwai.opensdk.common.AppForegroundTracker;
import com.kwai.opensdk.common.ServerTimeManager;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;

public class GamingTimeMonitor {
    public static long firstLimit;
    public static long dayLimit;
    public static long loginLimit;
    public static long timeUnit;
    public static long[] warnLimits;
    public static double warnWindow;

    private static GamingTimeMonitor instance = new GamingTimeMonitor();
    /**
     * Set whenever a tip is shown and cleared only by a tip's OK. The daily checks and canPlay
     * wait while it is set, but the session-step warnings ignore it.
     */
    private boolean tipShowing = false;
    /**
     * Holds the session steps already warned about, keyed by the warnLimits value, and an entry
     * stays until clearWarned.
     */
    private Map<Long, Boolean> warnedDurations = new HashMap<>(2);
    private TipDialog tipDialog;

    private GamingTimeMonitor() {
    }

    static {
        // Every limit is a multiple of Constant.getLimitMillis(). With 1000 this gives first 3000,
        // day 16000, login 8000, warn steps 3000 and 6000, and timeUnit 1000, which turns times
        // into the counts shown in tips.
        firstLimit = Constant.getLimitMillis() * 3;
        dayLimit = Constant.getLimitMillis() * 4 * 4;
        loginLimit = Constant.getLimitMillis() * 8;
        warnLimits = new long[]{firstLimit, Constant.getLimitMillis() * 6};
        timeUnit = Constant.getLimitMillis();
        warnWindow = Constant.getOfflineThreshold();
    }

    public static GamingTimeMonitor getInstance() {
        return instance;
    }

    private void showTipDialog(int tipStatus, String tipTime) {
        // A confirm-only tip still showing is kept, because only its OK logs out and saves the
        // relax time.
        if (tipDialog != null && tipDialog.isShowing() && tipDialog.isConfirmOnly()) {
            return;
        }
        tipShowing = true;

        // Replaces a plain tip still showing. Dismissing it does not run its cancel callback, so
        // only the new dialog clears the state.
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }

        tipDialog = new TipDialog(AppForegroundTracker.getInstance().getResumedActivity())
                .setTip(tipStatus, tipTime, CertificationManager.isRealNameRegistered())
                .setCancelCallback(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        tipShowing = false;
                        tipDialog = null;
                    }
                });
        tipDialog.show();
    }

    private void showTipDialogDefault(int tipStatus, String tipTime, boolean shouldReport) {
        showTipDialogForActivity(AppForegroundTracker.getInstance().getResumedActivity(), tipStatus,
                tipTime, shouldReport);
    }

    private void showTipDialogForActivity(final Activity activity, int tipStatus,
            final String tipTime, final boolean shouldReport) {
        tipShowing = true;

        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }

        tipDialog = new TipDialog(activity)
                .setTip(tipStatus, tipTime, CertificationManager.isRealNameRegistered())
                .setCancelCallback(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only with shouldReport is the current server time stored as the relax
                        // time that later checks measure warnWindow from.
                        if (shouldReport) {
                            SharedPrefsUtil.saveRelaxTime(CertificationManager.getAppContext(),
                                    AntiAddictionManager.getInstance().getUserId(),
                                    ServerTimeManager.getInstance().getServerTime(false),
                                    CertificationManager.appId);
                        }

                        tipShowing = false;
                        tipDialog = null;

                        if (CertificationManager.getGamingListener() != null) {
                            CertificationManager.getGamingListener().logout();
                        }
                    }
                }).setConfirmOnly(true);
        tipDialog.show();
    }

    public boolean canPlay(final Activity ctx) {
        // Refuses entry when today's stored record exceeds loginLimit, the last relax is within
        // warnWindow and no tip is showing. A missing record or one from another day allows play.
        final PlayTimeRecord record = GamingTimer
                .loadUserPlayTime(AntiAddictionManager.getInstance().getUserId());
        if (record != null && record.isToday()) {
            // 防沉迷，今日超过了游戏时长
            if ((ServerTimeManager.getInstance().getServerTime(false) - SharedPrefsUtil
                    .getRelaxTime(CertificationManager.getAppContext(),
                            AntiAddictionManager.getInstance().getUserId(),
                            CertificationManager.appId) < warnWindow) && !tipShowing
                    && record.getPlayTime() > loginLimit) {
                // 弹窗提醒
                AntiAddictionManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later from the manager's handler, so canPlay has already returned
                        // false. Type 3 shows the login-fail title, and OK logs out without saving
                        // a relax time. The count is the play time over timeUnit cut to an int, so
                        // 8500 over 1000 gives 8.
                        showTipDialogForActivity(ctx, 3,
                                String.valueOf((int) (record.getPlayTime() / timeUnit)), false);
                    }
                });

                return false;
            }
        }

        return true;
    }

    public void reloadLimits() {
        // Uses the same formulas as the static block, which runs only once at class load, so new
        // Constant values take effect only after this call.
        firstLimit = Constant.getLimitMillis() * 3;
        dayLimit = Constant.getLimitMillis() * 4 * 4;
        loginLimit = Constant.getLimitMillis() * 8;
        warnLimits = new long[]{firstLimit, Constant.getLimitMillis() * 6};
        timeUnit = Constant.getLimitMillis();
        warnWindow = Constant.getOfflineThreshold();
    }

    public void checkGamingTime() {
        LogUtil.log("AntiAddictionSystem",
                " onGamingTimer 单次登录的游戏时间" + GamingTimer.getInstance().getTotalTime() + " ： 今日游戏时长时间:"
                        + GamingTimer.getInstance().getPlayedTime());

        // Becomes true once the session reaches firstLimit or today's play time reaches dayLimit.
        boolean shouldTriggerTips =
                !(GamingTimer.getInstance().getTotalTime() < firstLimit && GamingTimer.getInstance()
                        .getPlayedTime() < dayLimit);

        // Tips are raised only when a gaming listener is set and it reports userIsPlayGaming as
        // false.
        if (shouldTriggerTips && CertificationManager.getGamingListener() != null && !CertificationManager
                .getGamingListener()
                .userIsPlayGaming()) {
            // 应该提醒玩家玩的时间过长，要休息
            for (long duration : warnLimits) {
                // 单次登录时长到达每个提醒档位时只提醒一次
                if (((int) GamingTimer.getInstance().getTotalTime()) / duration == 1
                        && warnedDurations.get(duration) == null) {
                    // 弹窗提醒
                    warnedDurations.put(duration, true);


                    // The session time cast to int, divided by a step, equals 1 only from one step
                    // up to just under two. With steps 3000 and 6000, a session of 4500 warns for
                    // 3000, while 6500 skips 3000 (quotient 2) and warns for 6000. The return
                    // allows one dialog per call.
                    showTipDialog(0,
                            String.valueOf((int) (GamingTimer.getInstance().getTotalTime() / timeUnit)));
                    return;
                }
            }

            // The branches are tried in order, and each needs no tip showing. Branches 1 and 3
            // show a type 2 logout tip that keeps the saved relax time when the last relax is
            // within warnWindow and today's play exceeds loginLimit or dayLimit. Branch 2 shows a
            // type 1 tip that saves a new relax time when play is past loginLimit by less than
            // warnWindow. Branch 4 does the same once play exceeds dayLimit and the last relax is
            // more than timeUnit plus warnWindow ago.
            if ((ServerTimeManager.getInstance().getServerTime(false) - SharedPrefsUtil
                    .getRelaxTime(CertificationManager.getAppContext(),
                            AntiAddictionManager.getInstance().getUserId(),
                            CertificationManager.appId) < warnWindow) && !tipShowing
                    && GamingTimer.getInstance().getPlayedTime() > loginLimit) {
                // 弹窗提醒
                showTipDialogDefault(2,
                        String.valueOf((int) (GamingTimer.getInstance().getPlayedTime() / timeUnit)),
                        false);
            } else if (GamingTimer.getInstance().getPlayedTime() > loginLimit
                    && (GamingTimer.getInstance().getPlayedTime() < loginLimit + warnWindow)
                    && !tipShowing) {
                // Example with loginLimit 8000 and warnWindow 500, when branch 1 does not apply:
                // play of 8200 matches and shows 8, but 8600 falls outside the window.
                showTipDialogDefault(1, String.valueOf((int) (GamingTimer.getInstance()
                        .getPlayedTime() / timeUnit)), true);
            } else if ((ServerTimeManager.getInstance().getServerTime(false) - SharedPrefsUtil
                    .getRelaxTime(CertificationManager.getAppContext(),
                            AntiAddictionManager.getInstance().getUserId(),
                            CertificationManager.appId) < warnWindow) && !tipShowing
                    && GamingTimer.getInstance().getPlayedTime() > dayLimit) {
                // 弹窗提醒
                showTipDialogDefault(2,
                        String.valueOf((int) (GamingTimer.getInstance().getPlayedTime() / timeUnit)),
                        false);
            } else if (GamingTimer.getInstance().getPlayedTime() > dayLimit
                    && (ServerTimeManager.getInstance().getServerTime(false) - SharedPrefsUtil
                    .getRelaxTime(CertificationManager.getAppContext(),
                            AntiAddictionManager.getInstance().getUserId(),
                            CertificationManager.appId) > timeUnit + warnWindow)
                    && !tipShowing) {
                // 弹窗提醒
                showTipDialogDefault(1, String.valueOf((int) (GamingTimer.getInstance()
                        .getPlayedTime() / timeUnit)), true);
            }
        }
    }

    /**
     * Lets every warnLimits step warn again. The daily tips are unaffected, since they depend on
     * the saved relax time.
     */
    public void clearWarned() {
        warnedDurations.clear();
    }
}

/*
 * Decides whether to show anti-addiction tips at login and on timer checks, using GamingTimer's
 * session and daily times, the relax time saved per user and app, and limits derived from
 * Constant. It warns once with a plain tip when the session passes firstLimit, then once with a
 * confirm-only tip when it passes secondLimit. After that it shows daily-limit tips while no tip
 * is showing. A confirm-only tip logs the user out on OK, and with shouldReport it first saves the
 * current server time as the relax time.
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

public class GamingTimeWarner {
    public static double firstLimit;
    public static double secondLimit;
    public static double thirdLimit;
    public static double timeUnit;
    public static double[] warnLimits;
    public static double warnWindow;

    private static GamingTimeWarner instance = new GamingTimeWarner();
    /**
     * Set by every show and cleared only by a tip's OK. The daily checks and canPlay wait while it
     * is set.
     */
    private boolean tipShowing = false;
    /**
     * One flag serves the whole warnLimits loop, so once any entry has warned, no entry warns
     * again until clearWarned.
     */
    private boolean firstWarned = false;
    private boolean secondWarned = false;
    private TipDialog tipDialog;

    private GamingTimeWarner() {
    }

    static {
        // The limits are doubles so that 1.5 times Constant.getLimitMillis() keeps its fraction.
        // With 1000 they are 1500, 2000 and 6000, and timeUnit 1000 turns times into the counts
        // shown in tips.
        firstLimit = Constant.getLimitMillis() * 1.5;
        secondLimit = Constant.getLimitMillis() * 2;
        thirdLimit = Constant.getLimitMillis() * 6;
        warnLimits = new double[]{firstLimit};
        timeUnit = Constant.getLimitMillis();
        warnWindow = Constant.getOfflineThreshold();
    }

    public static GamingTimeWarner getInstance() {
        return instance;
    }

    private void showTipDialog(int tipStatus, String tipTime) {
        // A confirm-only tip still showing is kept, because only its OK logs out and saves the
        // relax time.
        if (tipDialog != null && tipDialog.isShowing() && tipDialog.isConfirmOnly()) {
            return;
        }
        tipShowing = true;

        // Replaces a plain tip still showing without running its cancel callback.
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
            tipDialog = null;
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

        // Any showing dialog, confirm-only or not, is dismissed without its callback and replaced.
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
            tipDialog = null;
        }

        tipDialog = new TipDialog(activity)
                .setTip(tipStatus, tipTime, CertificationManager.isRealNameRegistered())
                .setCancelCallback(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (shouldReport) {
                            SharedPrefsUtil.saveRelaxTime(CertificationManager.getAppContext(),
                                    AntiAddictionManager.getInstance().getUserId(),
                                    ServerTimeManager.getInstance().getServerTime(false),
                                    CertificationManager.appId);
                        }

                        tipShowing = false;
                        // Logout is requested on every OK, whether or not the relax time was
                        // saved.
                        if (CertificationManager.getGamingListener() != null) {
                            CertificationManager.getGamingListener().logout();
                        }

                        tipDialog = null;
                    }
                }).setConfirmOnly(true);
        tipDialog.show();
    }

    public boolean canPlay(final Activity ctx) {
        final PlayTimeRecord record = GamingTimer
                .loadUserPlayTime(AntiAddictionManager.getInstance().getUserId());
        // Refuses entry only when today's stored record exceeds secondLimit, the last relax is
        // within warnWindow and no tip is showing. A missing record or one from another day allows
        // play.
        if (record != null && record.isToday()) {
            // 防沉迷，今日超过了游戏时长
            if ((ServerTimeManager.getInstance().getServerTime(false) - SharedPrefsUtil
                    .getRelaxTime(CertificationManager.getAppContext(),
                            AntiAddictionManager.getInstance().getUserId(),
                            CertificationManager.appId) < warnWindow) && !tipShowing
                    && record.getPlayTime() > secondLimit) {
                // 弹窗提醒
                AntiAddictionManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later from the manager's handler, so canPlay has already returned
                        // false. The count is the play time over timeUnit cut to an int, so 2300
                        // over 1000 gives 2, and OK logs out without saving a relax time.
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
        // The static block runs once at class load, and this recomputes the same values so that
        // changed Constant values take effect.
        firstLimit = Constant.getLimitMillis() * 1.5;
        secondLimit = Constant.getLimitMillis() * 2;
        thirdLimit = Constant.getLimitMillis() * 6;
        warnLimits = new double[]{firstLimit};
        timeUnit = Constant.getLimitMillis();
        warnWindow = Constant.getOfflineThreshold();
    }

    public void checkGamingTime() {
        LogUtil.log("AntiAddictionSystem",
                " onGamingTimer 单次登录的游戏时间" + GamingTimer.getInstance()
                        .getTotalTime() + " ： 今日游戏时长时间:" + GamingTimer
                        .getInstance().getPlayedTime());

        // The comparisons are strict, so a session exactly at firstLimit does not yet count.
        boolean shouldTriggerTips = GamingTimer.getInstance().getTotalTime() > firstLimit ||
                GamingTimer.getInstance().getPlayedTime() > secondLimit ||
                GamingTimer.getInstance().getPlayedTime() > thirdLimit;

        // Nothing is shown unless a gaming listener is set and it reports userIsPlayGaming as
        // false.
        if (shouldTriggerTips && CertificationManager.getGamingListener() != null && !CertificationManager
                .getGamingListener()
                .userIsPlayGaming()) {
            // 应该提醒玩家玩的时间过长，要休息

            // 判断单次登录游戏时间
            for (double duration : warnLimits) {
                // 累计提醒
                if ((GamingTimer.getInstance().getTotalTime() > duration) && !firstWarned) {
                    // The text is the fixed string 1.5 and is not derived from the session time or
                    // timeUnit.
                    firstWarned = true;

                    showTipDialog(0, "1.5");
                    return;
                }
            }

            // 累计提醒
            if (GamingTimer.getInstance().getTotalTime() > secondLimit && !secondWarned) {
                // This step is not held back by tipShowing: the confirm-only dialog replaces
                // whatever tip is showing and saves the relax time on OK. With a unit of 1000, a
                // session of 2100 shows 2.
                secondWarned = true;

                // 弹窗提醒并退出游戏
                showTipDialogDefault(1,
                        String.valueOf((int) (GamingTimer.getInstance().getTotalTime() / timeUnit)),
                        true);
                return;
            }

            // Reached only when neither session warning fires on this call. A relax within
            // warnWindow, with today's play over secondLimit, gives a type 2 logout tip that keeps
            // the saved relax time. Otherwise, play over thirdLimit with the last relax more than
            // timeUnit plus warnWindow ago gives a type 1 tip that saves a new relax time.
            if ((ServerTimeManager.getInstance().getServerTime(false) - SharedPrefsUtil
                    .getRelaxTime(CertificationManager.getAppContext(),
                            AntiAddictionManager.getInstance().getUserId(),
                            CertificationManager.appId) < warnWindow) && !tipShowing
                    && GamingTimer.getInstance().getPlayedTime() > secondLimit) {
                showTipDialogDefault(2,
                        String.valueOf(
                                (int) (GamingTimer.getInstance().getPlayedTime() / timeUnit)),
                        false);
            } else if (GamingTimer.getInstance().getPlayedTime() > thirdLimit
                    && (ServerTimeManager.getInstance().getServerTime(false) - SharedPrefsUtil
                    .getRelaxTime(CertificationManager.getAppContext(),
                            AntiAddictionManager.getInstance().getUserId(),
                            CertificationManager.appId) > timeUnit + warnWindow)
                    && !tipShowing) {
                // 弹窗提醒
                showTipDialogDefault(1,
                        String.valueOf(
                                (int) (GamingTimer.getInstance().getPlayedTime() / timeUnit)), true);
            }
        }
    }

    public void clearWarned() {
        // Re-arms both session warnings. The daily tips are unaffected, since they depend on the
        // saved relax time.
        firstWarned = false;
        secondWarned = false;
    }
}

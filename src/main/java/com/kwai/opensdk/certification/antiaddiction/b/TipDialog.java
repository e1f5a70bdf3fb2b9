/*
 * Shows one full-screen anti-addiction tip whose title and text are chosen by tip type and
 * real-name status, with the time text filled into the message. Callers chain setTip,
 * setCancelCallback and setConfirmOnly before show, because onCreate reads those fields once to
 * build the view. The OK button is the only exit: it dismisses the dialog and then calls the
 * stored listener by hand, since the dialog is non-cancelable and the listener is never registered
 * with it. Building the view also reports the session and daily durations.
 */
package com.kwai.opensdk.certification.antiaddiction.b;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kwai.opensdk.certification.antiaddiction.GamingTimer;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.ResourceUtil;

import java.util.HashMap;

public class TipDialog extends Dialog {

    private String timeText;
    private int tipType;
    private boolean realName;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Changes only the OK label and the reported type, and isConfirmOnly lets callers keep such a
     * dialog on screen.
     */
    private boolean confirmOnly;

    public TipDialog(Context context) {
        this(context, ResourceUtil.getStyleId(context, "KwaiCommonAlertDialog"));
    }

    public TipDialog(Context context, int theme) {
        super(context, theme);
    }

    public TipDialog setTip(int type, String time, boolean realName) {
        this.timeText = time;
        this.tipType = type;
        this.realName = realName;
        return this;
    }

    public TipDialog setCancelCallback(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public TipDialog setConfirmOnly(boolean confirmOnly) {
        this.confirmOnly = confirmOnly;
        return this;
    }

    public boolean isConfirmOnly() {
        return confirmOnly;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // With no window nothing below runs, so no content is set, OK is never wired and no
        // statistics are reported.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Both dimensions are MATCH_PARENT, so the dialog covers the hosting activity's
            // screen.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);

            setContentView(
                    ResourceUtil.getLayoutId(getContext(), "kwai_certification_dialog_tip"));
            TextView title_tv = (TextView) ResourceUtil
                    .findWindowViewByName(getContext(), getWindow(), "title_tv");
            TextView txt_tv = (TextView) ResourceUtil
                    .findWindowViewByName(getContext(), getWindow(), "tip_tv");
            TextView ok_tv = (TextView) ResourceUtil
                    .findWindowViewByName(getContext(), getWindow(), "ok_tv");
            ok_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before invoking the listener means callers reset their state, and
                    // may log out, only after the dialog has closed.
                    TipDialog.this.dismiss();
                    if (cancelListener != null) {
                        cancelListener.onCancel(TipDialog.this);
                    }
                }
            });

            // Back presses and outside touches do nothing, which leaves OK as the only way to
            // reach the listener.
            this.setCancelable(false);

            // Any type other than 0 or 1, including 2 and 3, takes the logout text. Each text is a
            // format string filled with the time text, and a null time is printed as the word null
            // because of the string concatenation.
            String tip = null;

            // 0: 休息提醒, 1: 当日时长提醒, 其他: 退出提醒
            if (tipType == 0) {
                tip = String.format(
                        realName ? ResourceUtil
                                .getStringByName(getContext(),
                                        "kwai_certification_relax_tip_real_name")
                                : ResourceUtil.getStringByName(getContext(),
                                        "kwai_certification_relax_tip_unreal_name"), "" + timeText);
            } else if (tipType == 1) {
                tip = String.format(
                        realName ? ResourceUtil
                                .getStringByName(getContext(),
                                        "kwai_certification_relax_tip_one_day_real_name")
                                : ResourceUtil
                                        .getStringByName(getContext(),
                                                "kwai_certification_relax_tip_one_day_unreal_name"),
                        "" + timeText);
            } else {
                tip = String.format(
                        realName ? ResourceUtil
                                .getStringByName(getContext(),
                                        "kwai_certification_relax_tip_logout_real_name")
                                : ResourceUtil
                                        .getStringByName(getContext(),
                                                "kwai_certification_relax_tip_logout_unreal_name"),
                        "" + timeText);
            }

            txt_tv.setText(tip);
            // 3: 登录失败
            String title = tipType == 3 ?
                    ResourceUtil.getStringByName(getContext(), "kwai_certification_login_fail")
                    : ResourceUtil
                            .getStringByName(getContext(), "kwai_certification_game_play_time_title");
            // Only type 3 gets the login-fail title, and every other type uses the play-time
            // title.
            title_tv.setText(title);

            // Without confirmOnly, the OK button keeps the label given by the layout.
            if (confirmOnly) {
                ok_tv.setText(
                        ResourceUtil.getStringByName(getContext(), "kwai_certification_sure"));
            }

            /**
             * 时间触发的时候上报
             */
            HashMap<String, String> paramsMap = new HashMap<>();
            // The type is 1 for confirm-only dialogs and 0 otherwise. Durations use integer
            // division by 1000, so 90500 becomes 90, and a zero or negative value is sent as 0.
            paramsMap.put("type", confirmOnly ? "1" : "0");
            paramsMap.put("oneday_duration",
                    GamingTimer.getInstance().getPlayedTime() > 0 ? ((GamingTimer.getInstance()
                            .getPlayedTime()) / 1000 + "") : "0");
            paramsMap.put("login_duration",
                    GamingTimer.getInstance().getTotalTime() > 0 ? ((GamingTimer.getInstance()
                            .getTotalTime()) / 1000 + "") : "0");
            // Runs inside onCreate, so each dialog instance reports once, when it is first shown.
            GlobalConfig.reportStatistics("allin_sdk_antiaddict", paramsMap);
        }

    }
}

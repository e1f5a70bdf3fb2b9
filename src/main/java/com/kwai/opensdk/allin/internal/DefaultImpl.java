/*
 * Gives IUser and IPay implementations that report fixed success results at once, through the
 * listeners held by UserPlugin and PayPlugin. One eager instance is shared, and every method name
 * is reported as supported.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;

/**
 * - 默认（测试用）的用户与支付实现
 *
 */
public class DefaultImpl implements IUser, IPay {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final DefaultImpl instance = new DefaultImpl();

    public static DefaultImpl getInstance() {
        return instance;
    }

    @Override
    public void login() {
        Flog.debug("DefaultImpl", "调用成功");
        //此处为游戏主动触发的登录
        AccountModel model = new AccountModel();
        model.setToken("abcdefghijklmn");
        // Appending the current time in milliseconds makes the uid and nickname differ from one
        // call to the next.
        model.setUid("abc" + System.currentTimeMillis());
        model.setNickName("sing_" + System.currentTimeMillis());
        //登录成功回调如下方法
        UserPlugin.getInstance().getUserListener().onLoginSuccess(model);
    }


    @Override
    public void realNameRegister() {

        // Reports "success" through the real-name listener right away, on the calling thread.
        Flog.debug("DefaultImpl", "调用实名注册");
        //实名注册成功回调如下方法
        UserPlugin.getInstance().getRealNameListener().onVerifyResult("success");

    }
    @Override
    public void showFloat(Activity activity) {
        // Only logs; no floating window is shown or hidden.
        Flog.debug("DefaultImpl", "调用显示悬浮窗");


    }

    @Override
    public void hideFloat(Activity activity) {
        Flog.debug("DefaultImpl", "调用隐藏悬浮窗");


    }


    @Override
    public void pay(PayModel payModel) {
        // The success callback fires synchronously on the caller's thread, before pay returns.
        Flog.debug("DefaultImpl", "调用支付");
        //支付成功回调如下方法
        PayResultModel resultModel = new PayResultModel();
        resultModel.setProductId("ProductID" + System.currentTimeMillis());
        // The caller's extension is copied into the result so the callback can be matched to its
        // request.
        resultModel.setExtension(payModel.getExtension());
        PayPlugin.getInstance().getPayListener().onPaySuccess(resultModel);
    }

    /**
     * Also true when the asset config file is absent, because getDeveloperConfig then returns an
     * empty Properties.
     */
    public boolean isDeveloperConfigEmpty() {
        return GlobalData.getDeveloperConfig().isEmpty();
    }

    @Override
    public boolean isMethodSupport(String name) {

        return true;  //默认支持
    }
}

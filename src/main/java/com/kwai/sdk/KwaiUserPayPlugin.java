/*
 * Stateless adapter: each override forwards at once to a KwaiSDK static method and keeps nothing
 * between calls. The boolean methods return true right after dispatch, meaning the call was
 * started, not that it succeeded. Arguments that KwaiSDK does not take, such as the
 * AllInUserListener and enableSwitchAccount, are dropped.
 */
package com.kwai.sdk;

import android.app.Activity;

import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.plugins.IUserImpl;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUserV2;

/**
 * The "ks" user and pay plugin, listed in allin_plugin_config.xml: UserPlugin and PayPlugin reach
 * KwaiSDK through it. Each call goes to the KwaiSDK static that does it, and the outcome comes
 * back through AllInServer, so the listeners passed in are not used here.
 */
public class KwaiUserPayPlugin extends IUserImpl implements IUserV2, IPay {

    static {
        // The names UserPlugin and PayPlugin ask for
        methods = new String[]{"login", "login-v2", "realNameRegister", "close_float", "bind", "bind_v2",
                "SWITCH_ACCOUNT", "REFRESH_TOKEN", "pay"};
    }

    @Override
    public void login() {
        KwaiSDK.login();
    }

    @Override
    public void showFloat(Activity activity) {
        KwaiSDK.showFloatView(activity);
    }

    @Override
    public void hideFloat(Activity activity) {
        KwaiSDK.hideFloatView(activity);
    }

    @Override
    public void realNameRegister() {
        // Always passes false; no caller can choose the other value through this plugin.
        KwaiSDK.realNameRegister(false);
    }

    @Override
    public void switchLogin() {
        // The no-argument switch, as opposed to switchLogin(UserType.Login), which forwards the
        // chosen type.
        KwaiSDK.switchLogin();
    }

    @Override
    public void showAccountCenter(Activity activity) {
        KwaiSDK.showUserCenter(activity);
    }

    @Override
    public void queryAntiAddiction() {
        KwaiSDK.queryAntiAddiction();
    }

    @Override
    public void logoff() {
        KwaiSDK.logoff();
    }

    @Override
    public boolean login(AllInUserListener allInUserListener, UserType.Login mainType, boolean enableSwitchAccount) {
        // Only mainType is forwarded; enableSwitchAccount has no effect here.
        KwaiSDK.loginV2(mainType);
        // true is returned before the login has run.
        return true;
    }

    @Override
    public void switchLogin(UserType.Login selectType) {
        KwaiSDK.switchLogin(selectType);
    }

    @Override
    public void closeFloat() {
        KwaiSDK.closeFloat();
    }

    @Override
    public boolean bind() {
        // Returns true as soon as the bind has been started.
        KwaiSDK.bind();
        return true;
    }

    /**
     * loginV2 gives each of these types its own login, CHANNEL the Kwai app or, when the app is
     * missing or too old, H5; so none of them needs the choice page.
     */
    @Override
    public boolean isSupportLoginWithoutUi(UserType.Login login) {
        // Any other type, and null, gives false.
        return login == UserType.Login.VISITOR || login == UserType.Login.PHONE
                || login == UserType.Login.CHANNEL || login == UserType.Login.STAND_ALONE;
    }

    @Override
    public boolean bind(UserType.Login loginType) {
        // Forwards the account type to bind; the result arrives later, as with the other calls.
        KwaiSDK.bind(loginType);
        return true;
    }

    @Override
    public boolean refreshToken(AllInUserListener allInUserListener) {
        // The listener argument is ignored, and true is returned once the refresh has started.
        KwaiSDK.refreshToken();
        return true;
    }

    @Override
    public void pay(PayModel payModel) {
        // payModel is passed through unchanged; this plugin does no checks on it.
        KwaiSDK.pay(payModel);
    }
}

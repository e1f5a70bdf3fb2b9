/*
 * Drives an SDK's public API from an Android activity and records every callback as a line of
 * text. onCreate starts the SDK, and the package-private methods stand for the game's buttons and
 * menus. Each of those methods makes one SDK call whose listener reports back through print. print
 * appends to the static calls list, which every instance shares, so the list holds lines in
 * arrival order. Login and refreshToken both report through the single userListener field, and
 * live results go through one static listener.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.sdk.KwaiSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's screen: calls the SDK's public API and prints each callback.
 */
public class GameActivity extends Activity {
    /** Every line printed, oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * calls is a CopyOnWriteArrayList, so listeners on any thread can add lines while a reader
     * iterates without locking. The "[game] " prefix goes only to standard output, not into the
     * list.
     */
    static void print(String line) {
        calls.add(line);
        System.out.println("[game] " + line);
    }

    /**
     * Builds an init listener tagged with the call's name, so results from "init" and
     * "initWithUpgrade" can be told apart in calls.
     */
    private static AllInInitListener initListener(final String call) {
        return new AllInInitListener() {
            @Override
            public void onFailed(int code, String message) {
                print(call + " onFailed " + code + " " + message);
            }

            @Override
            public void onSuccess(String msg) {
                print(call + " onSuccess " + msg);
            }

            @Override
            public boolean shouldRetry() {
                // Answers false every time the SDK asks whether to retry.
                return false;
            }
        };
    }

    /**
     * A single instance is shared by login and refreshToken, so a refresh that succeeds is printed
     * with the "login onLoginSuccess" prefix.
     */
    private final AllInUserListener userListener = new AllInUserListener() {
        @Override
        public void onLoginSuccess(AccountModel model) {
            print("login onLoginSuccess uid=" + model.getUid() + " token=" + model.getToken());
            // Once a login has succeeded, reads the version, channel and game id back from the
            // client and prints them on one line.
            print("getSdkVersion " + AllInSDKClient.getSdkVersion() + ", getChannel " + AllInSDKClient.getChannel()
                    + ", getGameId " + AllInSDKClient.getGameId());
        }

        @Override
        public void onLoginFailed(int errorCode, String errorMsg) {
            print("login onLoginFailed " + errorCode + " " + errorMsg);
        }

        @Override
        public void onLoginCancel() {
            print("login onLoginCancel");
        }

        @Override
        public void onLogout() {
            print("login onLogout");
        }

        @Override
        public void onAccountChanged(AccountModel model) {
            print("login onAccountChanged uid=" + model.getUid());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, including when the activity is recreated, because
        // savedInstanceState is never checked. The cp app id and the int array are passed
        // unchanged.
        AllInSDKClient.init(initListener("init"), "example_cp_app_id", new int[]{1, 2});
        print("sdk version " + AllInSDKClient.getSdkVersion());
    }

    /** The game's settings: init again, this time with the SDK's upgrade check. */
    void initWithUpgrade() {
        // Passes true and an upgrade listener that prints one line per stage. Only onProgress
        // includes its value.
        AllInSDKClient.initWithUpgrade(true, initListener("initWithUpgrade"), "example_cp_app_id", new int[]{1, 2},
                new AllInApkUpgradeListener() {
                    public void onStart() { print("upgrade onStart"); }
                    public void onProgress(int progress) { print("upgrade onProgress " + progress); }
                    public void onVersionFound(VersionInfo version) { print("upgrade onVersionFound"); }
                    public void onNoUpdate() { print("upgrade onNoUpdate"); }
                    public void onDownloaded(VersionInfo version) { print("upgrade onDownloaded"); }
                    public void onError() { print("upgrade onError"); }
                });
    }

    /** The game's login button: null lets the SDK's page offer the ways to sign in. */
    void login(UserType.Login type) {
        // Prints the immediate return value of login. The login outcome arrives later through
        // userListener.
        print("login(" + type + ") returned " + AllInSDKClient.login(userListener, type));
    }

    /** The game's buy button. */
    void pay(PayModel order) {
        AllInSDKClient.pay(order, new AllInPayListener() {
            public void onPayFailed(int code, String msg) { print("pay onPayFailed " + code + " " + msg); }
            // The successful result is printed as its toJson form.
            public void onPaySuccess(PayResultModel result) { print("pay onPaySuccess " + result.toJson()); }
        });
    }

    /** The account menu: renew the sign-in. */
    void refreshToken() {
        print("refreshToken returned " + UserPlugin.getInstance().refreshToken(userListener));
    }

    /** The account menu: switch to another account, of the type given, or chosen on the SDK's page. */
    void switchLogin(UserType.Login type) {
        // With a type, the switch goes through UserPlugin. With null, KwaiSDK.switchLogin opens
        // its own page. Neither branch prints anything.
        if (type != null) {
            UserPlugin.getInstance().switchLogin(type);
        } else {
            KwaiSDK.switchLogin();
        }
    }

    /** The account menu: bind the account, by the type given, or as chosen on the SDK's page. */
    void bind(UserType.Login type) {
        // A null type selects the no-argument bind, and either bind's return value is printed.
        print("bind(" + type + ") returned " + (type == null ? UserPlugin.getInstance().bind() : UserPlugin.getInstance().bind(type)));
    }

    /** Told once, whichever screen asked. */
    private static final ILiveListener liveListener = new ILiveListener() {
        // Static, so every instance of this activity shares the one listener.
        public void onSuccess(LiveInfo info) { print("live onSuccess token=" + info.getToken()); }
        public void onFail(int code, String msg) { print("live onFail " + code + " " + msg); }
    };

    /** The game's go-live button: permission to broadcast for the signed-in player. */
    void requestLive() {
        // Passes this activity as the context, along with a fixed stream title and description.
        KwaiSDK.requestLive(this, "My stream", "Come and watch", liveListener);
    }

    /** The account menu: log out. */
    void logoff() {
        KwaiSDK.logoff();
    }

    /** The player leaves the game. */
    void exit() {
        AllInSDKClient.onExit();
        // Printed only after onExit has returned.
        print("onExit");
    }

    /** The game's feedback settings: feedback on, and its own user id for its web pages. */
    void enableFeedback(long userId) {
        // Turns feedback on first, then sets the game's user id; userId is printed as given.
        AllInFeedBackClient.setFeedBackEnabled(true);
        AllInFeedBackClient.setGameUserId(userId);
        print("feedback on for user " + userId);
    }

    /** The game's account button: the channel's user centre. */
    void userCenter() {
        // Passes this activity to show the user centre, then prints a line once the call returns.
        KwaiSDK.showUserCenter(this);
        print("showUserCenter");
    }
}

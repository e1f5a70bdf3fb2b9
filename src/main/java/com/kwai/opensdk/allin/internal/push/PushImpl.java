/*
 * Sets up push backends and reports push data to the server over OkHttp. init rebuilds
 * MyPushManager's registry from a ROM-specific vendor class and a general class, each created from
 * a class name through AllInSdkUtil.createInstance, and then enables the manager. Tokens stored
 * through setChannelToken sit in a static map until registerPush posts them together with the
 * logged-in game credentials. reportPush posts a single callback payload. Both requests are
 * enqueued asynchronously, and their responses are logged on success and otherwise dropped.
 */
package com.kwai.opensdk.allin.internal.push;

import android.app.Application;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.Push;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.push.face.IPush;
import com.kwai.opensdk.allin.internal.push.face.IPushCallback;
import com.kwai.opensdk.allin.internal.push.face.IPushMessageCallback;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.allin.internal.utils.RomUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushImpl extends Push {

    /**
     * Empty implementations handed to MyPushManager by init. Both interfaces declare no methods,
     * so there is nothing to override.
     */
    private IPushCallback pushCallback = new IPushCallback() {
    };

    private IPushMessageCallback pushMessageCallback = new IPushMessageCallback() {
    };

    /**
     * Static initializers run in textual order, so this instance already exists when the static
     * block below copies it and that block never stores null.
     */
    private static final PushImpl INSTANCE = new PushImpl();

    /**
     * Set to true by initImpl when neither backend could be created.
     */
    private boolean implNotFound;

    /**
     * Static, so init does not touch stored tokens. Putting a second token for the same channel
     * replaces the first one.
     */
    private static Map<PushChannel, String> channelTokens = new HashMap<>();

    public static PushImpl getInstance() {
        return INSTANCE;
    }

    public static void setChannelToken(PushChannel channel, String token) {
        channelTokens.put(channel, token);
    }

    static {
        // Stores the singleton in the static instance field inherited from Push.
        instance = INSTANCE;

    }

    @Override
    public void init(Application application) {
        // Backends are registered before the manager is enabled and given its callbacks.
        MyPushManager.getInstance().clear();
        initImpl(application);
        MyPushManager.getInstance().setEnabled(true);
        MyPushManager.getInstance().setPushCallback(pushCallback);
        MyPushManager.getInstance().setPushMessageCallback(pushMessageCallback);
    }

    private void initImpl(Application application) {
        MyPushManager.getInstance().clear();
        IPush gtImpl = createGeTuiPush();
        IPush chImpl = createVendorPush(application);
        // 如果执行注册到 PushManager 成功的时候，就表示存在对应的推送实现，并且被注册了。
        if (chImpl == null && gtImpl == null) {
            implNotFound = true;
            Flog.error("Push", "Push Impl error : not found");
        } else {
            // addPush ignores a null argument and returns -1, so when only one backend exists just
            // that one is stored. When both exist, the vendor backend gets the lower id.
            MyPushManager.getInstance().addPush(chImpl);
            MyPushManager.getInstance().addPush(gtImpl);
            Flog.debug("Push", "Impl : " + chImpl + " " + gtImpl);
        }
    }

    /**
     * 创建个推推送实现
     * 如果返回的实例不为null，则表示存在个推推送实现
     *
     * @return 个推推送实现
     */
    private IPush createGeTuiPush() {
        // The returned object is added to the registry by initImpl without init or setAppKeys
        // being called on it here.
        return AllInSdkUtil.createInstance(
                "com.kwai.chat.components.mypush.gt.GeTuiPushImpl", IPush.class);
    }

    /**
     * 创建厂商推送实现，找不到对应厂商实现时退回小米推送
     *
     * @return null 或者 推送实现
     */
    private IPush createVendorPush(Application application) {
        // ROM checks run in this order and the first match wins. When none matches, className
        // stays null.
        String className = null;
        if (RomUtils.isXiaomi()) {
            className = "com.kwai.sdk.push.MiPushImpl";
        } else if (RomUtils.isHuawei()) {
            className = "com.kwai.chat.components.mypush.huawei.HuaWeiPushImpl";
        } else if (RomUtils.isVivo()) {
            className = "com.kwai.sdk.push.VivoPushImpl";
        } else if (RomUtils.isOppo()) {
            className = "com.kwai.sdk.push.OppoPushImpl";
        } else if (RomUtils.isMeizu()) {
            className = "com.kwai.sdk.push.MzPushImpl";
        }

        IPush push = AllInSdkUtil.createInstance(className, IPush.class);

        // Whenever the first attempt yields null, className is replaced with the fallback name.
        // The log line and getAppKeys below then use the fallback's name.
        if (push == null) {
            className = "com.kwai.sdk.push.MiPushImpl";
            push = AllInSdkUtil.createInstance(className, IPush.class);
        }

        Flog.debug("push third", className);

        String[] keys = getAppKeys(className);

        // The && short-circuits, so setAppKeys runs only after init returns true, and a backend
        // that fails either step is discarded as null. For class names getAppKeys has no entry
        // for, setAppKeys receives null.
        if ((push != null && push.init(application) && push.setAppKeys(keys))) {
            return push;
        }

        return null;
    }

    /**
     * 返回对应的 appId 和 appKey
     *
     * @return 参数个数为2，没有对应配置时为 null
     */
    private String[] getAppKeys(String className) {
        // Names compare case-insensitively. Each lookup passes "" as the fallback to
        // getConfigValue, and a non-null result always has exactly two elements, id then key.
        if ("com.kwai.sdk.push.MiPushImpl".equalsIgnoreCase(className)) {
            return new String[]{GlobalData.getConfigValue("app_id_xm", ""), GlobalData.getConfigValue("app_key_xm", "")};
        } else if ("com.kwai.sdk.push.OppoPushImpl".equalsIgnoreCase(className)) {
            return new String[]{GlobalData.getConfigValue("app_id_op", ""), GlobalData.getConfigValue("app_key_op", "")};
        } else if ("com.kwai.sdk.push.MzPushImpl".equalsIgnoreCase(className)) {
            return new String[]{GlobalData.getConfigValue("app_id_mz", ""), GlobalData.getConfigValue("app_key_mz", "")};
        }
        return null;
    }

    /**
     * Posts {"callback": pushInfo} as JSON to the URL that Constant builds for actionName. When
     * NoneUtil reports pushInfo as empty, only a debug line is written and nothing is sent.
     */
    public static void reportPush(String actionName, String pushInfo) {
        if (NoneUtil.isNotEmpty(pushInfo)) {

            String url = Constant.getPushUrl(actionName);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("callback", pushInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The object is non-empty only if the put above succeeded, so a failed put sends no
            // request.
            if (jsonObject.length() > 0) {
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
                Request.Builder requestBuilder = OkHttpManager.newRequestBuilder().post(requestBody).url(url);
                // enqueue returns at once and OkHttp runs the call on its own threads. A
                // successful body is read by string(), which also closes it; other responses are
                // closed explicitly.
                OkHttpManager.buildClient(null).newCall(requestBuilder.build()).enqueue(new OkHttpManager.OkHttpCallBack("PushImpl", new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    Flog.debug("push ", " report " + response.body().string());
                                } else {
                                    response.close();
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException exception) {
                            }
                        }
                ));
            }
        } else {
            Flog.debug("push", "report:pushInfo" + pushInfo);
        }
    }

    /**
     * Sends nothing unless three things exist: a kwai_app_id config value, a game id from
     * UserPlugin (an empty one is logged as not logged in), and at least one stored channel token.
     * If any is missing, it logs and returns.
     */
    public static void registerPush() {
        String url = Constant.getPushUrl("register");
        String app_id = GlobalData.getConfigValue("kwai_app_id", "");
        String uid;

        if (TextUtils.isEmpty(app_id)) {
            Flog.error("Push", " kwai_app_id is null");
            return;
        }

        uid = UserPlugin.getInstance().getGameId();
        if (TextUtils.isEmpty(uid)) {
            Flog.error("push", " 未登录");
            return;
        }

        if (channelTokens.size() <= 0) {
            Flog.debug("push", " push 尚未注册完成");
            return;
        }

        JSONObject tokens = new JSONObject();
        for (Map.Entry<PushChannel, String> entry : channelTokens.entrySet()) {
            try {
                // Keys are channel ids as strings. For example, a token stored for the channel
                // whose channelId is 2 becomes "2": token inside the token object.
                tokens.put("" + entry.getKey().channelId, entry.getValue());
            } catch (JSONException e) {
                Flog.error("push", e.getMessage());
            }
        }
        JSONObject params = new JSONObject();
        try {
            params.put("lan", PushImpl.getInstance().getLanguage());
            params.put("token", tokens);
        } catch (JSONException e) {
            Flog.debug("push", e.getMessage());
        }

        // params can be empty only if the very first put threw; otherwise the request is built.
        if (params.length() <= 0) return;

        String requestJson = params.toString();
        String kwai_token = UserPlugin.getInstance().getAccountToken();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson);
        // The app id, game id and account token travel in the query string, while the JSON body
        // carries only lan and the token map.
        Request.Builder requestBuilder = OkHttpManager.newRequestBuilder().post(requestBody).url(url + "?app_id=" + app_id + "&game_id=" + uid + "&game_token=" + kwai_token);
        OkHttpManager.buildClient(null).newCall(requestBuilder.build()).enqueue(new OkHttpManager.OkHttpCallBack("PushImpl", new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            Flog.debug("push ", " report success" + response.body().string());
                        } else {
                            response.close();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException exception) {
                    }
                })
        );
    }
}

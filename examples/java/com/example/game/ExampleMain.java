package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.Push;
import com.kwai.opensdk.allin.client.Sensitive;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.model.SensitiveResult;
import com.kwai.opensdk.allin.client.model.Word;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorProvider;
import com.kwai.opensdk.allin.internal.push.PushChannel;
import com.kwai.opensdk.allin.internal.push.PushImpl;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NotificationUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.dispatch.FloatWindow;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.service.LoginService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/**
 * Runs the example game under Robolectric against the stubs/ server:
 * mvn -B -q test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 * Robolectric with RobolectricDevice plays the device; this class starts the servers and plays the
 * system's calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RobolectricDevice.class)
public class ExampleMain {
    private static StubServer stub;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("cert_required", true);
        stub.framework().setOption("abtest_enable", true);
        stub.framework().setOption("feedback_enable", true);
        stub.framework().setOption("identifier_collection", true);
        System.setProperty("allin.server.url", stub.url());
        print("servers at " + stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                print("gave up waiting for " + what);
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Runs what the main thread has been handed until done() holds or time is up. */
    private static void idleFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return done.call();
        });
    }

    /** Lets the SDK's background work and its posts to the main thread run for a while. */
    private static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static String topPage() {
        PageManager pages = PageManager.getInstance();
        return pages == null || pages.peek() == null ? "none" : pages.peek().getClass().getSimpleName();
    }

    @Test
    public void run() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        waitFor("options", () -> ConfigManager.isCertRequired());
        print("options read back: cert_required=" + ConfigManager.isCertRequired()
                + " abtest_enable=" + ConfigManager.isFeatureEnabledByDefault()
                + " feedback_enable=" + ConfigManager.isFeedbackEnabled());
        waitFor("fingerprint", () -> DataUtil.getCustomInfo() != null && !DataUtil.getCustomInfo().isEmpty());
        print("fingerprint (gid): " + DataUtil.getCustomInfo());

        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.getApplication().onConfigurationChanged(config);

        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MonitorProvider.getContentUri(), new String[]{"call_id", "clientTimestamp",
                    "uid", "cmd", "errorCode", "cost", "appVersion", "kwaiGameSDKVersion", "apnType"}, null, null, null)) {
            print("monitor rows stored: " + (rows == null ? 0 : rows.getCount()));
        }
        for (StubServer.Recorded request : stub.requests()) {
            print("server got " + request.method + " " + request.path + "?" + request.query
                    + " gid=" + request.header("gid"));
        }
        print("game id after start: '" + AllInSDKClient.getGameId() + "'");

        game.initWithUpgrade();
        print("channel init: tourist allowed " + KwaiAPIFactory.isSandbox() + ", debug " + KwaiAPIFactory.isDebug()
                + ", account switch " + (KwaiAPIFactory.getReportMode() == 1) + ", float at " + FloatWindow.initLocation);

        // The player allows storage when asked, and taps the login button: the SDK's page opens
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        game.login(null);
        idleFor("login page", () -> !"none".equals(topPage()));
        print("page shown: " + topPage());
        // The sign-in stand-in comes with the login issue; here the channel hands its result to its
        // login listeners (KwaiSDK's among them) as it does once a sign-in is done
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(new GameToken("example_game_id", "example_game_token", "example_sign", false, false));
        }
        idleFor("login result", () -> !TextUtils.isEmpty(AllInSDKClient.getGameId()));

        // No Kwai app on this device: the Kwai login goes to the H5 page
        game.login(UserType.Login.CHANNEL);
        idleFor("H5 page", () -> "H5LoginIntentRequest".equals(topPage()));
        print("page shown: " + topPage());

        // A stand-alone login asks the sign-in service through the framework's HTTP client
        game.login(UserType.Login.STAND_ALONE);
        StubServer.Recorded visitor = stub.awaitRequest(LoginService.PATH_VISITOR_LOGIN, 15000);
        print("server got " + visitor.method + " " + visitor.path + " sdk-version=" + visitor.header("sdk-version")
                + " gid=" + visitor.header("gid"));
        settle();

        game.exit();
        settle();
    }

    /**
     * Server config, AB config, feedback, push, identifier upload, sensitive words and the game's
     * agent, with each dispatch event. The channel's sign-in plays its part by handing its user to
     * AllInServer (platform "example": the framework signs in at the game service).
     */
    @Test
    public void services() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: an IMEI, and READ_PHONE_STATE not granted yet
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("861234567890123");
        phone.setReadPhoneStatePermission(false);
        // The game: feedback on for its user, an AB change listener
        AllInFeedBackClient.setFeedBackEnabled(true);
        AllInFeedBackClient.setGameUserId(42);
        AllInFeedBackClient.addListener(hasNew -> print("feedback has new reply: " + hasNew));
        ABConfigClient.getInstance().setChangeListener(keys -> print("AB config changed: " + keys));
        stub.framework().setAbConfig("new_shop", true, 2);
        stub.framework().setAbConfig("daily_gift", 3, 1);
        stub.framework().setFeedbackHasNew(true);

        // Init done (and, the first time, the first foreground)
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = screen.get();
        waitFor("options", () -> ConfigManager.isAccountSwitchEnabled());
        print("AB enabled: " + ABConfigClient.getInstance().isEnabled() + ", feedback enabled: "
                + AllInFeedBackClient.isFeedBackEnabled() + ", identifier collection: " + ConfigManager.isAccountSwitchEnabled());
        print("push: " + Push.getInstance().getClass().getSimpleName() + ", lan " + Push.getInstance().getLanguage());
        shadowOf(Looper.getMainLooper()).idle();
        print("permission asked on init: " + (shadowOf(game).getLastRequestedPermission() == null ? "none"
                : Arrays.toString(shadowOf(game).getLastRequestedPermission().requestedPermissions)));

        // No vendor push is present to hand over its token: the example plays it
        PushImpl.setChannelToken(PushChannel.XIAOMI, "example-mi-token");
        int seen = stub.requests().size();
        int fetched = fetches();
        int registered = stub.framework().pushReports("register").size();
        AllInServer.getInstance().login("example", "{\"uid\":\"example-player\"}", false);
        waitFor("login", () -> !TextUtils.isEmpty(AllInSDKClient.getGameId()));
        print("login: game id " + AllInSDKClient.getGameId());
        waitFor("push register", () -> stub.framework().pushReports("register").size() > registered);
        waitFor("the login's fetches", () -> fetches() >= fetched + 3);
        seen = printRequests("after login", seen);

        stub.framework().setAbConfig("new_shop", false, 2);
        stub.framework().setFeedbackHasNew(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the network's fetches", () -> fetches() >= fetched + 6);
        seen = printRequests("network back", seen);

        screen.pause().stop();
        screen.restart().resume();
        Thread.sleep(1000);
        seen = printRequests("back in the foreground within 20 minutes", seen);

        // The player grants the permission on the SDK's web page, which hands the result on
        int uploaded = stub.framework().adActive().size();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phone.setReadPhoneStatePermission(true);
        AllInWebViewActivity page = Robolectric.buildActivity(AllInWebViewActivity.class,
                new Intent().putExtra("extra_url", stub.url() + "/feedback")).setup().get();
        page.onRequestPermissionsResult(PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode(),
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("identifier", () -> stub.framework().adActive().size() > uploaded);
        seen = printRequests("permission result", seen);
        print("identifier uploads: " + stub.framework().adActive());

        // A notification click: its receiver (registered by whoever shows the notification) acks it
        BroadcastReceiver click = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(NotificationUtil.class, "instance"), "clickReceiver");
        app.registerReceiver(click, new IntentFilter("com.example.game.PUSH_CLICK"));
        app.sendBroadcast(new Intent("com.example.game.PUSH_CLICK").putExtra("uriIntent",
                new Intent(app, GameActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("data", "{\"push_id\":\"p1\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        print("click opened " + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        waitFor("push ack", () -> !stub.framework().pushReports("ack_click").isEmpty());
        print("push register: " + stub.framework().pushReports("register") + ", ack: " + stub.framework().pushReports("ack_click"));

        com.kwai.opensdk.allin.client.Config.Agent agent = com.kwai.opensdk.allin.client.Config.getAgent();
        agent.userId = "example-player";
        agent.serverId = "s3";
        agent.zoneId = "z1";
        com.kwai.opensdk.allin.client.Config.getAgent();
        com.kwai.opensdk.allin.client.Config.getAgent();
        for (File log : DataUtil.getSdkDir(app).listFiles()) {
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.contains("Push:") || line.contains("allin_sdk_game_detail")) {
                    print("sdk log: " + line);
                }
            }
        }

        SensitiveResult words = Sensitive.parse("{\"matchResults\":[{\"matchedText\":\"badword\",\"position\":6,\"length\":7,\"action\":\"replace\"}]}");
        for (Word word : words.words) {
            print("sensitive: '" + word.text + "' at " + word.startIndex + " length " + word.length + " action " + word.action);
        }
    }

    /** How often the game's state was fetched: user status, AB config and feedback has-new. */
    private static int fetches() {
        return stub.requests("/game/user-status").size() + stub.requests("/game/abtest/client_conf/all").size()
                + stub.requests("/game/feedback/has-new").size();
    }

    /** Prints the requests the stand-ins got since the first seen, and returns the new count. */
    private static int printRequests(String event, int seen) {
        List<StubServer.Recorded> requests = stub.requests();
        if (requests.size() == seen) {
            print(event + ": no request");
        }
        for (StubServer.Recorded request : requests.subList(seen, requests.size())) {
            print(event + ": server got " + request.method + " " + request.path);
        }
        return requests.size();
    }

    /**
     * Logs and reports: the SDK and game log files, a report, the ad-pay report, a stored crash, a
     * server-asked log upload and the monitor rows. Plays the channel SDK's sign-in while the "ks"
     * bridge is not in the build.
     */
    @Test
    public void logs() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the device: on wifi (Robolectric's network info has no type name), with an IMEI
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000001");

        // the game's own log line, and a report of its own
        com.kwai.opensdk.allin.internal.log.LogFileInitializer.log(com.kwai.opensdk.allin.internal.log.ILog.LogLevel.INFO, "Game", "level 1 cleared");
        com.kwai.opensdk.allin.client.model.LogData levelUp = com.kwai.opensdk.allin.client.model.LogData.newTaskBuilder()
                .setAction("game_level_up").setParams(new android.os.Bundle()).build();
        com.kwai.opensdk.allin.client.Report.report(levelUp);
        print("report params after dispatch: " + levelUp.getParams());

        // a crash kept by a crash backend is reported at the next start
        DataUtil.putChannelConfig("BUGLY_CRASH_CALLBACK", "{\"is_foreground\":1,\"scenes\":\"battle\",\"type\":\"java\"}");
        com.kwai.opensdk.allin.internal.log.Flog.startup(app);
        print("crash handler: " + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());

        // the server asks for the logs; the channel SDK signs its user in
        stub.framework().setOption("identifier_collection", true);
        new com.kwai.opensdk.allin.internal.task.ConfigTask().onStartup();
        stub.framework().setAction("upload_log", new org.json.JSONObject().put("need_upload", true).put("force_upload", true));
        com.kwai.opensdk.allin.internal.server.AllInServer.getInstance().login("example", "{\"user\":\"player1\"}", false);
        waitFor("log report", () -> !stub.files().logReports().isEmpty());
        print("game id " + AllInSDKClient.getGameId() + ", log reports: " + stub.files().logReports());
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                new java.io.ByteArrayInputStream(stub.files().file(stub.files().logReports().get(0))))) {
            for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                print("  uploaded zip has " + entry.getName());
            }
        }

        // the pay plugin reports the amount when an order is placed
        com.kwai.opensdk.allin.internal.log.SDKReport.reportPay(600, "CNY");
        waitFor("ad pay", () -> !stub.framework().adPay().isEmpty());
        print("ad pay received: " + stub.framework().adPay());

        // five minutes after start the monitor rows go out. Robolectric clears the SDK's background
        // queues when a test ends, so they go out only in the test that started the SDK (alone:
        // -Dtest=ExampleMain#logs)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        for (int i = 0; i < 60 && stub.framework().monitorRows().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        for (StubServer.Recorded request : stub.requests("/rest/gamecloud/gw/monitor")) {
            print("monitor batch of " + request.json().getJSONArray("monitorInfos").length());
        }
        for (org.json.JSONObject row : stub.framework().monitorRows()) {
            print("  monitor row " + row);
        }
        if (stub.framework().monitorRows().isEmpty()) {
            print("no monitor batch: the SDK started in an earlier test");
        }

        for (java.io.File dir : new java.io.File[]{DataUtil.getSdkDir(app), DataUtil.getGameDir(app)}) {
            for (java.io.File file : dir.listFiles()) {
                print(dir.getName() + " log " + file.getName() + ":");
                for (String line : java.nio.file.Files.readAllLines(file.toPath())) {
                    print("  " + line);
                }
            }
        }
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /** What the page got: the last javascript: call made on its WebView. */
    private static String pageGot(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The callback's JSON argument in the page's last javascript: call. */
    private static JSONObject answer(WebView web) throws Exception {
        String js = pageGot(web);
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The page calls the bridge: its WebView hands the URL to the page's WebViewClient. */
    private static void pageCalls(WebView web, String url) {
        String before = pageGot(web);
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        print("page calls " + url + " -> " + (handled ? "handled" : "not handled")
                + (pageGot(web) == before ? "" : ", page got " + pageGot(web)));
    }

    /** Waits for the next javascript: call, for answers from the SDK's background work. */
    private static void pageAnswered(WebView web) throws Exception {
        String before = pageGot(web);
        idleFor("page answer", () -> pageGot(web) != before);
        print("page got " + pageGot(web));
    }

    @Test
    public void userCentre() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        game.enableFeedback(10086);
        // Signed in: the channel keeps the token and hands the result to its login listeners, as
        // after a login
        GameToken token = new GameToken("centre_game_id", "centre_game_token", "centre_sign", false, false);
        KwaiAPIFactory.setGameToken(token);
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(token);
        }

        game.userCenter();
        Intent started = shadowOf(game).getNextStartedActivity();
        print("started " + started.getComponent().getShortClassName() + " request " + started.getIntExtra("extra_request_code", 0)
                + " title " + started.getStringExtra("extra_title") + " url " + started.getStringExtra("extra_url"));
        KwaiWebViewActivity centre = Robolectric.buildActivity(KwaiWebViewActivity.class, started).setup().get();
        WebView web = (WebView) view(centre, "webview");
        String page = shadowOf(web).getLastLoadedUrl();
        print("user centre: title bar " + (view(centre, "title_bar").getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " '" + ((TextView) view(centre, "title_tv")).getText() + "', loads " + page);
        print("cookies for the page: " + CookieManager.getInstance().getCookie(page));

        // Under Robolectric no page loads: here the example plays the page's part
        pageCalls(web, "jsbridge://getDefaultHeaders?callback=onHeaders");
        pageCalls(web, "jsbridge://checkShowFeedback?callback=onFeedback");
        pageCalls(web, "jsbridge://getGameUid?callback=onUid");
        pageCalls(web, "jsbridge://setTopRightBtnStyle?hasNew=1");
        print("title bar red dot " + (view(centre, "red_dot_iv").getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // The page has loaded: the SDK asks it for its right button, and the page answers
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        print("SDK asks the page " + pageGot(web));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"text\\\":\\\"Help\\\",\\\"clickName\\\":\\\"onHelp\\\"}\"");
        TextView right = (TextView) view(centre, "right_tv");
        print("right button '" + right.getText() + "' " + (right.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        right.performClick();
        print("the player taps it, page got " + pageGot(web));

        pageCalls(web, "jsbridge://feedbackLog?callback=onLog");
        pageAnswered(web);
        String log = answer(web).optString("fileUrl");
        print("upload stand-in keeps " + log + ": " + stub.files().file(log).length + " bytes");

        pageCalls(web, "jsbridge://upload?callback=onUpload&scale=0.5");
        ShadowActivity.IntentForResult pick = shadowOf(centre).getNextStartedActivityForResult();
        print("picker asked: " + pick.intent.getAction() + " " + pick.intent.getType() + " request " + pick.requestCode);
        // The player picks a photo from the gallery, which answers with the photo's content URI
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picked = centre.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (OutputStream out = centre.getContentResolver().openOutputStream(picked)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        print("picked " + picked + ", page got " + pageGot(web));
        pageAnswered(web);
        String image = Uri.parse(answer(web).optString("fileUrl")).getPath();
        print("upload stand-in keeps " + image + ": " + stub.files().file(image).length + " bytes");

        pageCalls(web, "jsbridge://openNativeWebview?url=" + Uri.encode("https://help.videoapp.example/faq"));
        Intent helpStart = shadowOf(centre).getNextStartedActivity();
        AllInWebViewActivity help = Robolectric.buildActivity(AllInWebViewActivity.class, helpStart).setup().get();
        WebView helpWeb = (WebView) view(help, "webview");
        print("started " + helpStart.getComponent().getShortClassName() + ", loads " + shadowOf(helpWeb).getLastLoadedUrl()
                + ", cookies " + CookieManager.getInstance().getCookie("https://help.videoapp.example/faq"));
        pageCalls(helpWeb, "jsbridge://goBack");
        pageCalls(helpWeb, "jsbridge://finish");
        print("native web view finishing " + help.isFinishing());

        // The user centre's own links: switch account and bind
        pageCalls(web, "com.kwai.game.sdk://login");
        print("page shown: " + topPage());
        pageCalls(web, "com.kwai.game.sdk://bind");
        print("page shown: " + topPage());
        view(centre, "back_iv").performClick();
        print("back: user centre finishing " + centre.isFinishing() + ", result " + shadowOf(centre).getResultCode());
    }
}

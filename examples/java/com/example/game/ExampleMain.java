/*
 * Drives the example game and the SDK through JUnit tests under Robolectric. Every request is
 * answered by one StubServer, started once for the class, whose recorded requests and kept state
 * the tests read back and print. The SDK reaches the server through the allin.server.url system
 * property. Waiting helpers poll a condition every 50 ms for up to 15 s and idle the main Looper
 * so the SDK's posts run. callback() adds DeviceSystem, following activity starts until the game
 * logs a login or live result. SDK singletons outlive a test within the process, so some tests
 * reset state or read what an earlier one left.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.client.log.proto.stat.event.ClientStat;
import com.kwai.kanas.Kanas;
import com.kwai.kanas.interfaces.KanasConfig;
import com.kwai.kanas.network.LoggedCall;
import com.kwai.kanas.util.DeviceStatCollector;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.Push;
import com.kwai.opensdk.allin.client.Sensitive;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.model.SensitiveResult;
import com.kwai.opensdk.allin.client.model.Word;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorProvider;
import com.kwai.opensdk.allin.internal.push.PushChannel;
import com.kwai.opensdk.allin.internal.push.PushImpl;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.task.UpdateTask;
import com.kwai.opensdk.allin.internal.upgrade.DefaultUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NotificationUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.SharedPrefsUtil;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import stubs.KwaiApp;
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
    /**
     * Shared by every test: created in startServers, stopped in stopServers. It is static so the
     * static helpers can reach it too.
     */
    private static StubServer stub;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @BeforeClass
    public static void startServers() {
        // The options are set before any activity is built, so the SDK's first options fetch
        // already returns cert_required, abtest_enable, feedback_enable and identifier_collection
        // switched on.
        stub = StubServer.start();
        stub.framework().setOption("cert_required", true);
        stub.framework().setOption("abtest_enable", true);
        stub.framework().setOption("feedback_enable", true);
        stub.framework().setOption("identifier_collection", true);
        // The SDK takes its server base URL from this property; logins() points it at an
        // unreachable local port for its offline cases and then sets it back to stub.url().
        System.setProperty("allin.server.url", stub.url());
        print("servers at " + stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
    }

    /**
     * Polls done every 50 ms for at most 15000 ms. On timeout it prints and returns instead of
     * throwing, so the test goes on and the later prints show what never arrived. It does not idle
     * the main Looper, so it suits only conditions that background threads can make true.
     */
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
        // Each poll first runs every task queued on the main Looper, then checks done, so
        // conditions that need main-thread posts, such as a page being pushed, can come true; the
        // time limit is waitFor's.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return done.call();
        });
    }

    /** Lets the SDK's background work and its posts to the main thread run for a while. */
    private static void settle() throws Exception {
        // 40 rounds of idling plus a 50 ms sleep give background work about 2 s to finish and post
        // back. There is no condition to stop early.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static String topPage() {
        PageManager pages = PageManager.getInstance();
        // Gives "none" when there is no PageManager or no page on its stack; otherwise the top
        // page's simple class name, which callers compare against names such as LoginPage or
        // H5LoginIntentRequest.
        return pages == null || pages.peek() == null ? "none" : pages.peek().getClass().getSimpleName();
    }

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume; the waits below depend on the SDK start-up that
        // this triggers.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // cert_required was switched on in startServers, so reading it back as true shows the
        // options fetch has been applied.
        waitFor("options", () -> ConfigManager.isCertRequired());
        print("options read back: cert_required=" + ConfigManager.isCertRequired()
                + " abtest_enable=" + ConfigManager.isAbTestEnabled()
                + " feedback_enable=" + ConfigManager.isFeedbackEnabled());
        // Waits until DataUtil's custom info is non-null and non-empty; it is printed as the gid,
        // and the request list below shows which requests carried it in their gid header.
        waitFor("fingerprint", () -> DataUtil.getCustomInfo() != null && !DataUtil.getCustomInfo().isEmpty());
        print("fingerprint (gid): " + DataUtil.getCustomInfo());

        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The landscape configuration is handed straight to the Application, since nothing in the
        // test rotates the device.
        RuntimeEnvironment.getApplication().onConfigurationChanged(config);

        // Queries the monitor ContentProvider for its stored columns; a null cursor counts as 0
        // rows, and try-with-resources closes the cursor.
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

        // The print after it reads the channel settings that KwaiAPIFactory and FloatWindow hold
        // once this init has run; a report mode of 1 is printed under the label account switch.
        game.initWithUpgrade();
        print("channel init: tourist allowed " + KwaiAPIFactory.isSandbox() + ", debug " + KwaiAPIFactory.isDebug()
                + ", account switch " + (KwaiAPIFactory.getReportMode() == 1) + ", float at " + FloatWindow.initLocation);

        // The player allows storage when asked, and taps the login button: the SDK's page opens
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // login(null) asks for the SDK's own login page; the wait ends as soon as any page is on
        // top of PageManager.
        game.login(null);
        idleFor("login page", () -> !"none".equals(topPage()));
        print("page shown: " + topPage());
        // The sign-in stand-in comes with the login issue; here the channel hands its result to its
        // login listeners (KwaiSDK's among them) as it does once a sign-in is done
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            // Every listener gets the same GameToken; the wait below ends once AllInSDKClient
            // reports a game id.
            listener.onSuccess(new GameToken("example_game_id", "example_game_token", "example_sign", false, false));
        }
        idleFor("login result", () -> !TextUtils.isEmpty(AllInSDKClient.getGameId()));

        // No Kwai app on this device: the Kwai login goes to the H5 page
        game.login(UserType.Login.CHANNEL);
        // With no KwaiApp installed here, the CHANNEL login ends on the H5 authorize page, which
        // is recognised by its page class name.
        idleFor("H5 page", () -> "H5LoginIntentRequest".equals(topPage()));
        print("page shown: " + topPage());

        // A stand-alone login asks the sign-in service through the framework's HTTP client
        game.login(UserType.Login.STAND_ALONE);
        // Blocks for up to 15000 ms until the visitor-login path is recorded; its sdk-version and
        // gid headers are printed.
        StubServer.Recorded visitor = stub.awaitRequest(LoginService.PATH_VISITOR_LOGIN, 15000);
        print("server got " + visitor.method + " " + visitor.path + " sdk-version=" + visitor.header("sdk-version")
                + " gid=" + visitor.header("gid"));
        settle();

        // exit() is followed by a settle so that the SDK's exit work runs before the test ends.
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
        // The device id is set while READ_PHONE_STATE is withheld, so the SDK can only read it
        // after the grant made later in this test.
        phone.setDeviceId("861234567890123");
        phone.setReadPhoneStatePermission(false);
        // The game: feedback on for its user, an AB change listener
        AllInFeedBackClient.setFeedBackEnabled(true);
        AllInFeedBackClient.setGameUserId(42);
        AllInFeedBackClient.addListener(hasNew -> print("feedback has new reply: " + hasNew));
        ABConfigClient.getInstance().setChangeListener(keys -> print("AB config changed: " + keys));
        // The stub's AB values and feedback flag are set before start, so the first fetch returns
        // them. new_shop and has-new are changed after login, so the listeners print a difference.
        stub.framework().setAbConfig("new_shop", true, 2);
        stub.framework().setAbConfig("daily_gift", 3, 1);
        stub.framework().setFeedbackHasNew(true);

        // Init done (and, the first time, the first foreground)
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = screen.get();
        // identifier_collection is one of the options switched on in startServers, so it becomes
        // true once the options fetch lands.
        waitFor("options", () -> ConfigManager.isIdentifierCollectionEnabled());
        print("AB enabled: " + ABConfigClient.getInstance().isEnabled() + ", feedback enabled: "
                + AllInFeedBackClient.isFeedBackEnabled() + ", identifier collection: " + ConfigManager.isIdentifierCollectionEnabled());
        print("push: " + Push.getInstance().getClass().getSimpleName() + ", lan " + Push.getInstance().getLanguage());
        // Idling runs the init's main-thread posts, where any permission request made at init
        // would happen; a null last request prints none.
        shadowOf(Looper.getMainLooper()).idle();
        print("permission asked on init: " + (shadowOf(game).getLastRequestedPermission() == null ? "none"
                : Arrays.toString(shadowOf(game).getLastRequestedPermission().requestedPermissions)));

        // No vendor push is present to hand over its token: the example plays it
        PushImpl.setChannelToken(PushChannel.XIAOMI, "example-mi-token");
        // Baselines: seen counts all recorded requests, fetched the total from fetches() and
        // registered the register reports. The waits below compare against them, so only new
        // traffic counts.
        int seen = stub.requests().size();
        int fetched = fetches();
        int registered = stub.framework().pushReports("register").size();
        // Signs in at the game service with platform example and a JSON user. The waits that
        // follow need a game id, a new register report and at least three more fetches.
        AllInServer.getInstance().login("example", "{\"uid\":\"example-player\"}", false);
        waitFor("login", () -> !TextUtils.isEmpty(AllInSDKClient.getGameId()));
        print("login: game id " + AllInSDKClient.getGameId());
        waitFor("push register", () -> stub.framework().pushReports("register").size() > registered);
        waitFor("the login's fetches", () -> fetches() >= fetched + 3);
        seen = printRequests("after login", seen);

        stub.framework().setAbConfig("new_shop", false, 2);
        stub.framework().setFeedbackHasNew(false);
        // The connectivity broadcast reaches receivers only once the main Looper is idled. The
        // wait then asks for three fetches beyond those after login, fetched + 6 in all.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the network's fetches", () -> fetches() >= fetched + 6);
        seen = printRequests("network back", seen);

        // Going to the background and straight back stays well within 20 minutes; the 1 s sleep
        // gives any request time to be recorded before printRequests reports it, or reports none.
        screen.pause().stop();
        screen.restart().resume();
        Thread.sleep(1000);
        seen = printRequests("back in the foreground within 20 minutes", seen);

        // The player grants the permission on the SDK's web page, which hands the result on
        int uploaded = stub.framework().adActive().size();
        // The grant goes both on the application shadow and on the telephony shadow, so the
        // permission check passes and getDeviceId answers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phone.setReadPhoneStatePermission(true);
        // The web page is built with a stub URL only so that there is an activity to receive the
        // permission result; the result then uses the SDK's own request code for READ_PHONE_STATE.
        AllInWebViewActivity page = Robolectric.buildActivity(AllInWebViewActivity.class,
                new Intent().putExtra("extra_url", stub.url() + "/feedback")).setup().get();
        page.onRequestPermissionsResult(PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode(),
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // uploaded was the ad-active count before the grant, so a larger count means the
        // identifier went out after the permission result.
        waitFor("identifier", () -> stub.framework().adActive().size() > uploaded);
        seen = printRequests("permission result", seen);
        print("identifier uploads: " + stub.framework().adActive());

        // A notification click: its receiver (registered by whoever shows the notification) acks it
        BroadcastReceiver click = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(NotificationUtil.class, "instance"), "clickReceiver");
        app.registerReceiver(click, new IntentFilter("com.example.game.PUSH_CLICK"));
        // The uriIntent extra carries the intent to open: the game activity with a push_id JSON in
        // data. After idling, the next activity started on the application shows what the click
        // opened.
        app.sendBroadcast(new Intent("com.example.game.PUSH_CLICK").putExtra("uriIntent",
                new Intent(app, GameActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("data", "{\"push_id\":\"p1\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        print("click opened " + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        // The ack is awaited on the stub's ack_click reports; the print lists both the register
        // and ack reports.
        waitFor("push ack", () -> !stub.framework().pushReports("ack_click").isEmpty());
        print("push register: " + stub.framework().pushReports("register") + ", ack: " + stub.framework().pushReports("ack_click"));

        com.kwai.opensdk.allin.client.Config.Agent agent = com.kwai.opensdk.allin.client.Config.getAgent();
        agent.userId = "example-player";
        agent.serverId = "s3";
        agent.zoneId = "z1";
        com.kwai.opensdk.allin.client.Config.getAgent();
        com.kwai.opensdk.allin.client.Config.getAgent();
        // Reads each file in the SDK's log directory whole and prints only the lines holding Push:
        // or allin_sdk_game_detail.
        for (File log : DataUtil.getSdkDir(app).listFiles()) {
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.contains("Push:") || line.contains("allin_sdk_game_detail")) {
                    print("sdk log: " + line);
                }
            }
        }

        // The print shows how each match's matchedText, position, length and action land in the
        // Word fields text, startIndex, length and action.
        SensitiveResult words = Sensitive.parse("{\"matchResults\":[{\"matchedText\":\"badword\",\"position\":6,\"length\":7,\"action\":\"replace\"}]}");
        for (Word word : words.words) {
            print("sensitive: '" + word.text + "' at " + word.startIndex + " length " + word.length + " action " + word.action);
        }
    }

    /** How often the game's state was fetched: user status, AB config and feedback has-new. */
    private static int fetches() {
        // A sum over three paths, so a wait on fetched + 3 means three more requests of any mix,
        // not one of each.
        return stub.requests("/game/user-status").size() + stub.requests("/game/abtest/client_conf/all").size()
                + stub.requests("/game/feedback/has-new").size();
    }

    /** Prints the requests the stand-ins got since the first seen, and returns the new count. */
    private static int printRequests(String event, int seen) {
        List<StubServer.Recorded> requests = stub.requests();
        // When nothing new arrived it prints no request. Example: seen 12 with 15 recorded prints
        // the last three and returns 15, to be passed as seen next time.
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
        // The activity is built only so that the SDK starts; its controller is not kept.
        Robolectric.buildActivity(GameActivity.class).setup();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the device: on wifi (Robolectric's network info has no type name), with an IMEI
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        // Reflection writes the private mTypeName field so that getTypeName() returns WIFI; the
        // info is then made the active network.
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        // READ_PHONE_STATE is granted before the device id is set, so the id can be read as soon
        // as the SDK asks.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000001");

        // the game's own log line, and a report of its own
        com.kwai.opensdk.allin.internal.log.LogFileInitializer.log(com.kwai.opensdk.allin.internal.log.ILog.LogLevel.INFO, "Game", "level 1 cleared");
        // The report is built with an empty Bundle; printing getParams() after Report.report shows
        // what dispatching added to it.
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
        // A new ConfigTask's onStartup refetches the config. The stub's upload_log action then
        // asks for a forced upload, and the wait after the login looks for the resulting log
        // report.
        new com.kwai.opensdk.allin.internal.task.ConfigTask().onStartup();
        stub.framework().setAction("upload_log", new org.json.JSONObject().put("need_upload", true).put("force_upload", true));
        com.kwai.opensdk.allin.internal.server.AllInServer.getInstance().login("example", "{\"user\":\"player1\"}", false);
        waitFor("log report", () -> !stub.files().logReports().isEmpty());
        print("game id " + AllInSDKClient.getGameId() + ", log reports: " + stub.files().logReports());
        // The first log report names a file kept by the stub; it is unzipped from memory and each
        // entry's name is printed.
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
            // The length of each monitor request's monitorInfos array is printed as that batch's
            // size.
            print("monitor batch of " + request.json().getJSONArray("monitorInfos").length());
        }
        for (org.json.JSONObject row : stub.framework().monitorRows()) {
            print("  monitor row " + row);
        }
        if (stub.framework().monitorRows().isEmpty()) {
            print("no monitor batch: the SDK started in an earlier test");
        }

        // Dumps every file in the SDK and game log directories whole, each under its directory's
        // name.
        for (java.io.File dir : new java.io.File[]{DataUtil.getSdkDir(app), DataUtil.getGameDir(app)}) {
            for (java.io.File file : dir.listFiles()) {
                print(dir.getName() + " log " + file.getName() + ":");
                for (String line : java.nio.file.Files.readAllLines(file.toPath())) {
                    print("  " + line);
                }
            }
        }
    }

    /**
     * Pay: the SDK places the order (the billing stand-in keeps it unpaid), the channel's gateway
     * answers unpaid; once the test pays it, the same order (serverInfo set) opens the cashier.
     */
    @Test
    public void pay() throws Exception {
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = screen.get();
        GameToken token = new GameToken("example_game_id", "example_game_token", "example_sign", false, false);
        // The token is stored in KwaiAPIFactory and then handed to every login listener, so pay
        // sees a signed-in user without any login page.
        KwaiAPIFactory.setGameToken(token);
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(token);
        }
        com.kwai.opensdk.allin.client.model.PayModel order = new com.kwai.opensdk.allin.client.model.PayModel();
        order.setAppId("example_app_id");
        order.setChannel("ks");
        order.setRoleId("r1");
        order.setRoleName("hero");
        order.setRoleLevel("3");
        order.setServerId("s1");
        order.setServerName("east");
        order.setProductId("gem60");
        order.setProductName("60 gems");
        order.setProductDesc("a bag of gems");
        order.setCoinName("CNY");
        order.setPayNotifyUrl("http://game.example/notify");
        order.setUserIp("10.0.0.2");
        order.setExtension("example-ext");
        // The uid is the game id of the token above.
        order.setUid("example_game_id");
        order.setPrice(600);
        // The same PayModel goes through two rounds. started is a one-element array so the lambda
        // can keep the intent it finds. Each poll pops one started activity, and intents without
        // gateway_input_params are dropped.
        for (int round = 0; round < 2; round++) {
            game.pay(order);
            android.content.Intent[] started = new android.content.Intent[1];
            idleFor("gateway screen", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null
                    && started[0].hasExtra("gateway_input_params"));
            // The gateway activity is built from the found intent; its finishing marks that it has
            // answered, and settle then lets that answer's posts run.
            com.kwai.opensdk.pay.activity.GatewayPayActivity gateway = Robolectric.buildActivity(
                    com.kwai.opensdk.pay.activity.GatewayPayActivity.class, started[0]).setup().get();
            idleFor("gateway answer", () -> gateway.isFinishing());
            settle();
            // The order id is read from the order after the round. The print shows the billing
            // stub's state for it and the form keys of the last gateway request.
            String outTradeNo = order.getOrderId();
            print("order " + outTradeNo + " is " + stub.billing().orderState(outTradeNo) + ", gateway got "
                    + stub.lastRequest(com.kwai.opensdk.pay.activity.GatewayPayActivity.PATH_GATEWAY_PAY).form().keySet());
            // the test's own call pays it; the next round pays with serverInfo already set
            stub.billing().setPaid(outTradeNo);
        }
        // The cashier is started on the application, not on the game activity, so it is read from
        // the application's shadow.
        android.content.Intent cashier = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        print("cashier: " + cashier.getComponent().getShortClassName() + " " + cashier.getStringExtra("extra_url"));
        // the cashier page's part: it returns to the checkout host, and the pay mode closes the page
        android.app.Activity page = Robolectric.buildActivity(com.kwai.opensdk.pay.activity.GatewayH5PayActivity.class,
                cashier).setup().get();
        // The WebView is found by resource name. Passing the checkout return URL to its client
        // plays the return navigation, and isFinishing() shows whether the pay mode closed the
        // page.
        android.webkit.WebView web = page.findViewById(page.getResources().getIdentifier("webview", "id", page.getPackageName()));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://checkout.service.example/return");
        print("cashier closed on its return: " + page.isFinishing());
    }

    /** Does action, then runs the device's part until the game prints a callback (or time is up). */
    private static String callback(GameActivity game, KwaiApp kwai, Runnable action) throws Exception {
        // before marks where this call's lines begin in GameActivity.calls, so lines left by
        // earlier calls are ignored.
        int before = GameActivity.calls.size();
        action.run();
        // Each poll idles the main Looper, has DeviceSystem start whatever was asked for and
        // prints it, then stops on the first new line beginning with login on or live on.
        idleFor("callback", () -> {
            for (String started : DeviceSystem.followStartedIntents(game, kwai)) {
                print("device started " + started);
            }
            for (String line : GameActivity.calls.subList(before, GameActivity.calls.size())) {
                if (line.startsWith("login on") || line.startsWith("live on")) {
                    return true;
                }
            }
            return false;
        });
        // A settle and one more round of started intents let work that is still pending after the
        // first callback land before the lines are collected.
        settle();
        DeviceSystem.followStartedIntents(game, kwai);
        String got = "";
        // All matching lines are joined with "; " and a leading "login " is cut off. For example,
        // lines "login onX" and "live onY" give "onX; live onY". An empty string means no callback
        // arrived in time.
        for (String line : GameActivity.calls.subList(before, GameActivity.calls.size())) {
            if (line.startsWith("login on") || line.startsWith("live on")) {
                got += (got.isEmpty() ? "" : "; ") + line.replaceFirst("^login ", "");
            }
        }
        return got;
    }

    private static void tap(String button) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Looks up the id by name in the app's resources and clicks that view inside the top
        // PageManager page; this needs a page on top and a view with that id.
        PageManager.getInstance().peek().getView()
                .findViewById(app.getResources().getIdentifier(button, "id", app.getPackageName())).performClick();
    }

    private static Runnable onPage(GameActivity game, String button) {
        // The page defaults to LoginPage.
        return onPage(game, "LoginPage", button);
    }

    /** Taps the button once the page is up; a phone button, or none, then plays the authorize page. */
    private static Runnable onPage(GameActivity game, String page, String button) {
        // Returns a Runnable so the taps can run inside callback's action; checked exceptions are
        // wrapped in IllegalStateException, which Runnable allows.
        return () -> {
            try {
                if (button != null) {
                    idleFor(page, () -> topPage().equals(page));
                    tap(button);
                }
                // A null button means the flow goes straight to the H5 page, and a phone_ button
                // leads there after the tap. Either way the authorize page is played and its
                // redirect printed.
                if (button == null || button.startsWith("phone_")) {
                    idleFor("H5 page", () -> topPage().equals("H5LoginIntentRequest"));
                    print("authorize page redirects to " + DeviceSystem.playAuthorizePage(game, stub));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static void signedIn(GameActivity game) {
        GameToken token = KwaiAPIFactory.getGameToken();
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Prints the game id, the sign-in stub's account for the token's game id (null without a
        // token), the latest toast's text, whether the float window shows, and the top page.
        print("  signed in: game id " + AllInSDKClient.getGameId() + ", server keeps "
                + (token == null ? null : stub.signIn().account(token.getGameId())) + ", welcome toast '"
                + (toast == null ? null : ((android.widget.TextView) toast.getView()).getText()) + "', float shown "
                + FloatWindow.forActivity(game).isShowing() + ", page " + topPage());
        // Resetting the toast shadow keeps the next signedIn from printing this login's toast
        // again.
        org.robolectric.shadows.ShadowToast.reset();
    }

    private static void logoff(GameActivity game, KwaiApp kwai) throws Exception {
        // The game id is read before logoff so that the print can show what the server keeps for
        // the account that was signed in. The saved game token and refresh token under kwai show
        // what stays stored afterwards.
        String gameId = AllInSDKClient.getGameId();
        print("logoff: " + callback(game, kwai, game::logoff) + ", server keeps " + stub.signIn().account(gameId)
                + ", saved token " + SharedPrefsUtil.getGameToken(KwaiAPIFactory.getContext(), "kwai") + ", refresh token "
                + SharedPrefsUtil.getRefreshToken(KwaiAPIFactory.getContext(), "kwai") + ", float shown " + FloatWindow.forActivity(game).isShowing());
    }

    @Test
    public void logins() throws Exception {
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The KwaiApp is not installed until later in the test, so the Kwai-app ways fall back to
        // the H5 page until then.
        KwaiApp kwai = new KwaiApp(stub);
        waitFor("options", () -> ConfigManager.isCertRequired());

        // The login page: the visitor button, the phone button (the H5 authorize page, which the
        // stand-in answers), closed without a choice
        for (String button : new String[]{"tourit_login_tv", "phone_kwai_tv", "close_btn"}) {
            // The tap runnable is built outside callback so that callback's action can first open
            // the page with login(null); only the two buttons that sign in are followed by
            // signedIn and logoff.
            Runnable tapOnPage = onPage(game, button);
            print("page, " + button + ": " + callback(game, kwai, () -> {
                game.login(null);
                tapOnPage.run();
            }));
            if (!button.equals("close_btn")) {
                signedIn(game);
                logoff(game, kwai);
            }
        }

        // Typed logins show no page; without the Kwai app CHANNEL goes to the H5 page
        for (UserType.Login type : UserType.Login.values()) {
            // Every UserType.Login value is tried, and PHONE and CHANNEL also need the authorize
            // page played.
            print(type + ": " + callback(game, kwai, () -> {
                game.login(type);
                if (type == UserType.Login.PHONE || type == UserType.Login.CHANNEL) {
                    try {
                        idleFor("H5 page", () -> topPage().equals("H5LoginIntentRequest"));
                        print("authorize page redirects to " + DeviceSystem.playAuthorizePage(game, stub));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }));
            signedIn(game);
            // STAND_ALONE is not logged off, so its account stays saved for the second start
            // below.
            if (type != UserType.Login.STAND_ALONE) {
                logoff(game, kwai);
            }
        }

        // The game starts again with the stand-alone account saved: the login is silent; then the
        // game renews the sign-in
        final GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The second start's login(null) renews the saved account, so the last refresh-token
        // request is printed alongside.
        print("second start: " + callback(again, kwai, () -> again.login(null)) + ", page " + topPage()
                + ", server got " + stub.lastRequest(LoginService.PATH_REFRESH_TOKEN));
        signedIn(again);
        print("refreshToken: " + callback(again, kwai, again::refreshToken));

        // Switch to a visitor account, back to the stand-alone one, then, with the Kwai app
        // installed, through the page's Kwai button
        for (UserType.Login type : new UserType.Login[]{UserType.Login.VISITOR, UserType.Login.STAND_ALONE}) {
            print("switch to " + type + ": " + callback(again, kwai, () -> again.switchLogin(type)));
            signedIn(again);
        }
        kwai.install(again);
        // kwai_login_tv does not begin with phone_, so this runnable only taps and plays no
        // authorize page; it is reused for two logins.
        Runnable kwaiButton = onPage(again, "kwai_login_tv");
        print("switch on the page, Kwai app: " + callback(again, kwai, () -> {
            again.switchLogin(null);
            kwaiButton.run();
        }));
        signedIn(again);
        logoff(again, kwai);

        // The Kwai app: CHANNEL goes to it, and the page shows its button
        print("CHANNEL with the Kwai app: " + callback(again, kwai, () -> again.login(UserType.Login.CHANNEL)));
        signedIn(again);
        logoff(again, kwai);
        print("page, kwai_login_tv: " + callback(again, kwai, () -> {
            again.login(null);
            kwaiButton.run();
        }));
        logoff(again, kwai);

        // Mistakes: an empty auth code from the H5 page
        print("empty auth code: " + callback(again, kwai, () -> {
            again.login(UserType.Login.PHONE);
            try {
                idleFor("H5 page", () -> topPage().equals("H5LoginIntentRequest"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            android.webkit.WebView web = (android.webkit.WebView) com.kwai.opensdk.common.util.ResourceUtil
                    .findChildViewByName(again, PageManager.getInstance().peek().getView(), "webview");
            // The H5 page's client gets the package's own login/result URL with an empty code and
            // state 1234, as if the page had redirected there; the page left on top is printed
            // after the callback.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, again.getPackageName() + "://login/result?code=&state=1234");
        }) + ", page " + topPage());

        // The network is off: no network on the device, and no server reached
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                again.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved and removed, and the server property points at a local port
        // with no server. Both are restored after the loop, so later tests in this process are
        // online again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        System.setProperty("allin.server.url", "http://127.0.0.1:9");
        // A null type means login(null) on the page, where the visitor button is tapped, settle
        // lets the failed request end, and the page is then closed.
        for (UserType.Login type : new UserType.Login[]{UserType.Login.STAND_ALONE, UserType.Login.VISITOR, null}) {
            Runnable visitorButton = onPage(again, "tourit_login_tv");
            print("network off, " + type + ": " + callback(again, kwai, () -> {
                again.login(type);
                if (type == null) {
                    // the failed visitor login leaves the page up: the player closes it
                    visitorButton.run();
                    try {
                        settle();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    tap("close_btn");
                }
            }) + ", page " + topPage());
        }
        shadowOf(connectivity).setActiveNetworkInfo(network);
        System.setProperty("allin.server.url", stub.url());

        // No activity left
        game.finish();
        again.finish();
        print("no activity: " + callback(again, kwai, () -> again.login(null)));
    }

    /**
     * App upgrade: the server offers version 2 (the game is at 0), the SDK's dialogs take the user
     * through download and install, then the game's own upgrade listener hears every call. (Runs
     * after run(), which reads what the SDK fetched at the start.)
     */
    @Test
    public void appUpgrade() throws Exception {
        // the device: storage permission granted and 1 GiB free on its one volume
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (java.io.File volume : new java.io.File[]{Environment.getExternalStorageDirectory(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}) {
            // 1 << 18 blocks each for total, free and available on the storage root and on
            // Downloads. At Robolectric's 4096-byte block size that is 2^18 × 2^12 = 2^30 bytes,
            // the 1 GiB stated.
            ShadowStatFs.registerStats(volume, 1 << 18, 1 << 18, 1 << 18);
        }
        print("upgrade: free space " + AllInApkUpgradeClient.getFreeSpace());
        // Publishes version code 2 named 2.0, with its notes and force false, serving the APK from
        // apk(); the returned value is printed as where it is offered.
        print("upgrade: server offers version 2 at "
                + stub.files().publishVersion(getPackageName(), 2, "2.0", "New levels", false, apk(getPackageName())));
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // the game's settings turn the SDK's upgrade on, with the SDK's own dialogs (its default
        // listener, named here since an earlier job may have given the SDK the game's listener)
        AllInInitListener initListener = new AllInInitListener() {
            public void onFailed(int code, String message) {}
            public void onSuccess(String msg) {}
            public boolean shouldRetry() { return false; }
        };
        // an earlier job left a signed-in user in this process; the upgrade is offered before sign-in
        com.kwai.opensdk.allin.internal.plugins.UserPlugin.getInstance()
                .setLoginStatus(com.kwai.opensdk.allin.client.enums.LoginStatusType.NONE_LOGIN);
        // Setting the login status to NONE_LOGIN first makes the check below run as before any
        // sign-in.
        AllInSDKClient.initWithUpgrade(true, initListener, "example_cp_app_id", new int[]{1, 2}, new DefaultUpgradeListener());
        // the game started before version 2 was published: the startup check runs again, as at a next start
        new UpdateTask().onStartup();
        // a login started now (UserPlugin.login hands its login to the update check) waits for the upgrade
        UpdateManager.getInstance().runAfterUpdateCheck(() -> print("upgrade: the held login runs"));
        Dialog tip = ShadowDialog.getLatestDialog();
        // The tip's texts and close button are found by view tag; the print shows whether the
        // close button is visible.
        print("upgrade: tip '" + text(tip, "tip_tv") + "' button '" + text(tip, "bottom_tv") + "' close "
                + (tip.findViewById(android.R.id.content).findViewWithTag("close_btn").getVisibility() == View.VISIBLE));

        // Clicking the bottom button starts the download, and the next latest dialog is the
        // progress dialog, whose text changes are printed as they happen.
        tip.findViewById(android.R.id.content).findViewWithTag("bottom_tv").performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ((TextView) progress.findViewById(android.R.id.content).findViewWithTag("progress_tv")).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { print("upgrade: progress dialog '" + s + "'"); }
        });
        // idleUntil advances the main clock in 50 ms steps, so timed progress posts run until the
        // installer is started.
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent install = shadowOf(game).getNextStartedActivity();
        print("upgrade: installer started: " + install.getAction() + " " + install.getData() + " " + install.getType());
        Dialog installTip = ShadowDialog.getLatestDialog();
        print("upgrade: install tip '" + text(installTip, "tip_tv") + "' button '" + text(installTip, "bottom_tv") + "'");
        print("upgrade: the user closes the install tip");
        // The install tip is cancelled and the Looper idled, so its cancel handling runs before
        // the listener is replaced.
        installTip.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // the game's own listener instead of the dialogs; version 3 is a forced one
        final java.util.List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        AllInApkUpgradeListener listener = new AllInApkUpgradeListener() {
            private void hear(String call) { heard.add(call); print("upgrade listener: " + call); }
            public void onStart() { hear("onStart"); }
            public void onProgress(int progress) { hear("onProgress " + progress); }
            public void onVersionFound(VersionInfo version) { hear("onVersionFound " + version.getVersionCode() + " force " + version.isForce()); }
            public void onNoUpdate() { hear("onNoUpdate"); }
            public void onDownloaded(VersionInfo version) { hear("onDownloaded " + version.getVersionCode()); }
            public void onError() { hear("onError"); }
        };
        AllInSDKClient.initWithUpgrade(true, initListener, "example_cp_app_id", new int[]{1, 2}, listener);
        // Version 3 is passed with force true, and a rerun of the startup check makes the SDK see
        // it.
        stub.files().publishVersion(getPackageName(), 3, "3.0", "", true, apk(getPackageName()));
        new UpdateTask().onStartup();
        print("upgrade: the game calls showUpgradeDialog");
        AllInApkUpgradeClient.showUpgradeDialog(game);
        // Waits for the first onProgress, so that the pause lands during the download.
        idleUntil(() -> heard.toString().contains("onProgress"));
        print("upgrade: the game calls pauseUpgrade");
        AllInApkUpgradeClient.pauseUpgrade(game);
        idleUntil(() -> heard.get(heard.size() - 1).equals("onStart"));
        print("upgrade: the game calls startUpgradeDownload");
        AllInApkUpgradeClient.startUpgradeDownload(game);
        // Waits for onDownloaded with version code 3 before installUpgrade and resumeUpgrade are
        // called.
        idleUntil(() -> heard.contains("onDownloaded 3"));
        print("upgrade: the game calls installUpgrade and resumeUpgrade");
        AllInApkUpgradeClient.installUpgrade(game);
        AllInApkUpgradeClient.resumeUpgrade(game);
        install = shadowOf(game).getNextStartedActivity();
        // Prints null when installUpgrade and resumeUpgrade started no activity.
        print("upgrade: installer started: " + (install == null ? null : install.getData()));
        for (StubServer.Recorded request : stub.requests()) {
            // Only the stub's file downloads are printed, with the range header each one sent.
            if (request.path.startsWith("/files/")) {
                print("upgrade: server got " + request.method + " " + request.path + " range " + request.header("range"));
            }
        }

        // the same version as installed: nothing to do
        stub.files().publishVersion(getPackageName(), 0, "", "", false, apk(getPackageName()));
        new UpdateTask().onStartup();
    }

    private static String getPackageName() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    private static String text(Dialog dialog, String tag) {
        return ((TextView) dialog.findViewById(android.R.id.content).findViewWithTag(tag)).getText().toString();
    }

    /** A valid APK of this app: the manifest aapt built for the project, and 64 MiB stored beside it. */
    private static byte[] apk(String packageName) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies AndroidManifest.xml out of target/resources.ap_ so the archive reads as this
        // package. The padding adds 64 << 20 = 67,108,864 bytes as one entry.
        try (ZipFile built = new ZipFile("target/resources.ap_"); ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(built.getInputStream(built.getEntry("AndroidManifest.xml")).readAllBytes());
            byte[] padding = new byte[64 << 20];
            ZipEntry entry = new ZipEntry("assets/padding");
            // A STORED entry needs its size and CRC set before putNextEntry, hence the CRC32
            // computed over the whole padding array first.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(padding.length);
            CRC32 crc = new CRC32();
            crc.update(padding);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(padding);
        }
        return bytes.toByteArray();
    }

    /** Runs the main thread and its clock until done (the SDK's background work carries on). */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Unlike idleFor, each step advances the Looper's clock by 50 ms, so delayed posts run.
        // done is first checked after one step, and on timeout it prints and returns without
        // failing.
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            if (System.currentTimeMillis() > end) {
                print("gave up waiting");
                return;
            }
        } while (!done.call());
    }

    private static View view(Activity activity, String name) {
        // Looks up the view id by its resource name in the activity's own package.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /** What the page got: the last javascript: call made on its WebView. */
    private static String pageGot(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The callback's JSON argument in the page's last javascript: call. */
    private static JSONObject answer(WebView web) throws Exception {
        String js = pageGot(web);
        // Takes the text between the first ( and the last ); for example, onUid({"uid":"x"}) gives
        // {"uid":"x"}. This needs the call to have a single JSON object argument.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The page calls the bridge: its WebView hands the URL to the page's WebViewClient. */
    private static void pageCalls(WebView web, String url) {
        String before = pageGot(web);
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // handled is what shouldOverrideUrlLoading returned. "page got" is printed only when the
        // last evaluated script changed during this call.
        print("page calls " + url + " -> " + (handled ? "handled" : "not handled")
                + (pageGot(web) == before ? "" : ", page got " + pageGot(web)));
    }

    /** Waits for the next javascript: call, for answers from the SDK's background work. */
    private static void pageAnswered(WebView web) throws Exception {
        String before = pageGot(web);
        // Waits until the last evaluated script changes, for answers that come from background
        // work after pageCalls has returned.
        idleFor("page answer", () -> pageGot(web) != before);
        print("page got " + pageGot(web));
    }

    @Test
    public void userCentre() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feedback is enabled before the user centre opens, so the checkShowFeedback call below
        // has it switched on.
        game.enableFeedback(10086);
        // Signed in: the channel keeps the token and hands the result to its login listeners, as
        // after a login
        GameToken token = new GameToken("centre_game_id", "centre_game_token", "centre_sign", false, false);
        KwaiAPIFactory.setGameToken(token);
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(token);
        }

        game.userCenter();
        // The intent started by userCenter carries the request code, title and URL, and the same
        // intent then builds the KwaiWebViewActivity.
        Intent started = shadowOf(game).getNextStartedActivity();
        print("started " + started.getComponent().getShortClassName() + " request " + started.getIntExtra("extra_request_code", 0)
                + " title " + started.getStringExtra("extra_title") + " url " + started.getStringExtra("extra_url"));
        KwaiWebViewActivity centre = Robolectric.buildActivity(KwaiWebViewActivity.class, started).setup().get();
        WebView web = (WebView) view(centre, "webview");
        // getLastLoadedUrl gives the URL that was asked for; it is used below for the cookie
        // lookup and for onPageFinished.
        String page = shadowOf(web).getLastLoadedUrl();
        print("user centre: title bar " + (view(centre, "title_bar").getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " '" + ((TextView) view(centre, "title_tv")).getText() + "', loads " + page);
        print("cookies for the page: " + CookieManager.getInstance().getCookie(page));

        // Under Robolectric no page loads: here the example plays the page's part
        pageCalls(web, "jsbridge://getDefaultHeaders?callback=onHeaders");
        pageCalls(web, "jsbridge://checkShowFeedback?callback=onFeedback");
        pageCalls(web, "jsbridge://getGameUid?callback=onUid");
        // hasNew=1 is what the red dot's visibility in the title bar is printed against.
        pageCalls(web, "jsbridge://setTopRightBtnStyle?hasNew=1");
        print("title bar red dot " + (view(centre, "red_dot_iv").getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // The page has loaded: the SDK asks it for its right button, and the page answers
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        print("SDK asks the page " + pageGot(web));
        // The value is a JSON string literal around escaped JSON, the way evaluated results come
        // back from a WebView; it holds text Help and clickName onHelp.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"text\\\":\\\"Help\\\",\\\"clickName\\\":\\\"onHelp\\\"}\"");
        TextView right = (TextView) view(centre, "right_tv");
        print("right button '" + right.getText() + "' " + (right.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // Tapping the right button makes the SDK call the page's onHelp, which the print shows.
        right.performClick();
        print("the player taps it, page got " + pageGot(web));

        pageCalls(web, "jsbridge://feedbackLog?callback=onLog");
        pageAnswered(web);
        // fileUrl is the key under which the stub keeps the uploaded log; the print gives its size
        // in bytes.
        String log = answer(web).optString("fileUrl");
        print("upload stand-in keeps " + log + ": " + stub.files().file(log).length + " bytes");

        pageCalls(web, "jsbridge://upload?callback=onUpload&scale=0.5");
        // upload with scale 0.5 starts a picker for a result; its action, type and request code
        // are printed.
        ShadowActivity.IntentForResult pick = shadowOf(centre).getNextStartedActivityForResult();
        print("picker asked: " + pick.intent.getAction() + " " + pick.intent.getType() + " request " + pick.requestCode);
        // The player picks a photo from the gallery, which answers with the photo's content URI
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The photo row is inserted into MediaStore, and a 400×300 PNG is written behind its
        // content URI, so the SDK finds a real image there.
        Uri picked = centre.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (OutputStream out = centre.getContentResolver().openOutputStream(picked)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result goes to the same intent the picker was started with, carrying RESULT_OK and
        // the photo's URI.
        shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        print("picked " + picked + ", page got " + pageGot(web));
        pageAnswered(web);
        // fileUrl is a full URL, and only its path is the key the stub keeps files under.
        String image = Uri.parse(answer(web).optString("fileUrl")).getPath();
        print("upload stand-in keeps " + image + ": " + stub.files().file(image).length + " bytes");

        // The help URL is encoded so it travels as one query value; the bridge starts
        // AllInWebViewActivity, whose loaded URL and cookies are printed.
        pageCalls(web, "jsbridge://openNativeWebview?url=" + Uri.encode("https://help.videoapp.example/faq"));
        Intent helpStart = shadowOf(centre).getNextStartedActivity();
        AllInWebViewActivity help = Robolectric.buildActivity(AllInWebViewActivity.class, helpStart).setup().get();
        WebView helpWeb = (WebView) view(help, "webview");
        print("started " + helpStart.getComponent().getShortClassName() + ", loads " + shadowOf(helpWeb).getLastLoadedUrl()
                + ", cookies " + CookieManager.getInstance().getCookie("https://help.videoapp.example/faq"));
        // goBack and then finish are sent through the help page's own client; isFinishing shows
        // the outcome.
        pageCalls(helpWeb, "jsbridge://goBack");
        pageCalls(helpWeb, "jsbridge://finish");
        print("native web view finishing " + help.isFinishing());

        // The user centre's own links: switch account and bind
        pageCalls(web, "com.kwai.game.sdk://login");
        print("page shown: " + topPage());
        pageCalls(web, "com.kwai.game.sdk://bind");
        print("page shown: " + topPage());
        // The back button ends the user centre; its finishing state and result code are printed.
        view(centre, "back_iv").performClick();
        print("back: user centre finishing " + centre.isFinishing() + ", result " + shadowOf(centre).getResultCode());
    }

    /**
     * Real-name: after a phone login the login's own real-name check (cert_required) opens the
     * certification page for the uncertified user, so the game's own request answers -104; the
     * page's identification answer (played here) certifies an adult; then the adult query.
     */
    @Test
    public void realName() throws Exception {
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KwaiApp kwai = new KwaiApp(stub);
        final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The listener is registered before the login, so the real-name check that the login runs
        // reports to it. heard may be filled from background work, so it is a
        // CopyOnWriteArrayList.
        com.kwai.opensdk.allin.internal.plugins.UserPlugin.getInstance().startRealNameRegister(
                new com.kwai.opensdk.allin.client.listener.AllInRealNameListener() {
                    public void onVerifyFailed(int code, String msg) { heard.add("onVerifyFailed " + code + " " + msg); }
                    public void onVerifyResult(String result) { heard.add("onVerifyResult " + result); }
                    public void onVerified() { heard.add("onVerified"); }
                });
        print("PHONE: " + callback(game, kwai, () -> {
            game.login(UserType.Login.PHONE);
            try {
                idleFor("H5 page", () -> topPage().equals("H5LoginIntentRequest"));
                DeviceSystem.playAuthorizePage(game, stub);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        // The game id is kept for the identify call below.
        String gameId = AllInSDKClient.getGameId();

        com.kwai.sdk.KwaiSDK.realNameRegister(false);
        final Intent[] page0 = new Intent[1];
        idleFor("certification page", () -> {
            Intent next;
            // Each poll pops started activities until one whose class ends with
            // UserCertificationActivity turns up; others popped on the way are dropped. page0
            // carries it out of the lambda.
            while (page0[0] == null && (next = shadowOf(game).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().endsWith("UserCertificationActivity")) {
                    page0[0] = next;
                }
            }
            return page0[0] != null;
        });
        Intent started = page0[0];
        // With no certification page, what the listener heard is printed instead.
        print("real-name: started " + (started == null ? "nothing " + heard : started.getComponent().getShortClassName()));
        if (started != null) {
            Activity page = Robolectric.buildActivity(com.kwai.opensdk.certification.UserCertificationActivity.class,
                    started).setup().get();
            WebView web = (WebView) view(page, "webview");
            // identify gives the URL the page would go to once the user is identified. Handing it
            // to the page's client lets the SDK read the answer.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, stub.identity().identify(gameId, "110", true));
            // the page's own re-query after the success answers too (status 2: adult)
            idleFor("real-name answer", () -> heard.contains("onVerifyResult {\"status\":\"2\"}"));
            print("real-name: " + heard + ", page finishing " + page.isFinishing());
        }
        heard.clear();
        // asked is the user_info count before the query, so the print shows how many requests this
        // query made.
        int asked = stub.requests("/game/user_info").size();
        com.kwai.sdk.KwaiSDK.queryAntiAddiction();
        idleFor("adult query", () -> !heard.isEmpty());
        settle();
        print("adult query: " + heard + ", user_info requests " + (stub.requests("/game/user_info").size() - asked));
    }

    /**
     * Bind and live for a visitor: the bind page's Kwai and phone ways, a bind by type, the page
     * closed, then the live permission asked on its page (phone), answered from the grant the second
     * time, and refused when the page is closed.
     */
    @Test
    public void bindAndLive() throws Exception {
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KwaiApp kwai = new KwaiApp(stub);
        // A visitor is signed in first, and the KwaiApp is installed only afterwards, so the bind
        // page's Kwai button reaches the app.
        print("VISITOR: " + callback(game, kwai, () -> game.login(UserType.Login.VISITOR)));
        kwai.install(game);
        // On BindActivity, phone_bind_tv begins with phone_ and so also plays the authorize page;
        // the server's bind count is printed after each button.
        for (String button : new String[]{"kwai_bind_tv", "phone_bind_tv", "close_btn"}) {
            print("bind page, " + button + ": " + callback(game, kwai, () -> {
                game.bind(null);
                onPage(game, "BindActivity", button).run();
            }) + ", binds the server got " + stub.requests(LoginService.PATH_BIND).size());
        }
        print("bind(PHONE): " + callback(game, kwai, () -> {
            game.bind(UserType.Login.PHONE);
            // A null button skips the tap and goes straight to the H5 page's authorize step.
            onPage(game, "H5LoginIntentRequest", null).run();
        }) + ", page " + topPage());

        print("live page, phone: " + callback(game, kwai, () -> {
            game.requestLive();
            // phone_kwai_tv begins with phone_, so the authorize page is played; the print shows
            // the live part of the account the server keeps.
            onPage(game, "LiveActivity", "phone_kwai_tv").run();
        }) + ", server keeps " + stub.signIn().account(AllInSDKClient.getGameId()).optJSONObject("live"));
        print("live again: " + callback(game, kwai, game::requestLive) + ", page " + topPage());
        logoff(game, kwai);
        // After logoff a fresh visitor signs in, so the live page is asked for again and then
        // closed.
        print("VISITOR: " + callback(game, kwai, () -> game.login(UserType.Login.VISITOR)));
        print("live page, closed: " + callback(game, kwai, () -> {
            game.requestLive();
            onPage(game, "LiveActivity", "close_btn").run();
        }));
        logoff(game, kwai);
        game.finish();
    }

    /**
     * Analytics: the game gives Kanas its config; then an SDK request carries Kanas' device id, a
     * call the game wraps in LoggedCall leaves its request cost in Kanas, and the first battery
     * broadcast leaves DeviceStatCollector's device snapshot there.
     */
    @Test
    public void kanas() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Real metrics, no extra storage dirs, errors printed, every request sampled at ratio 1f,
        // and a fixed device id that the request below carries in its kanas-device-id header.
        KanasConfig config = new KanasConfig() {
            public boolean useRealMetrics() { return true; }
            public List<File> extraStorageDirs() { return java.util.Collections.emptyList(); }
            public Logger logger() { return e -> print("kanas error: " + e); }
            public float getRequestSampleRatio() { return 1f; }
            public String deviceId() { return "example-kanas-device"; }
        };
        Kanas.get().setConfig(config);

        // an SDK request: the first of a visitor login's (a saved account is refreshed instead)
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KwaiApp kwai = new KwaiApp(stub);
        int seen = stub.requests().size();
        callback(game, kwai, () -> game.login(UserType.Login.VISITOR));
        // Only the first /game/ request recorded after seen is printed.
        for (StubServer.Recorded sdk : stub.requests().subList(seen, stub.requests().size())) {
            if (sdk.path.startsWith("/game/")) {
                print("kanas: server got " + sdk.path + " with kanas-device-id " + sdk.header("kanas-device-id"));
                break;
            }
        }
        callback(game, kwai, game::logoff);
        game.finish();

        // a call of the game's own, wrapped in LoggedCall (Robolectric's SystemClock stands still
        // while it runs, so its cost reads 0 ms here)
        new LoggedCall(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(stub.url() + "/game/options?app_id=example_app_id").build())).execute().close();
        List<ClientStat.StatPackage> stats = Kanas.get().getStatPackages();
        // The newest stat package holds this call's request cost event.
        ClientStat.RequestCostEvent cost = stats.get(stats.size() - 1).requestCostEvent;
        print("kanas: request cost " + cost.url + ", http " + cost.httpCode + ", " + cost.totalCost + " ms");

        // the device snapshot, taken on the first battery broadcast
        new DeviceStatCollector(app, config).registerBatteryReceiver();
        // A battery broadcast with level 80 reaches the receiver registered just before; the wait
        // looks for a package beyond the earlier count.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80));
        idleFor("device snapshot", () -> Kanas.get().getStatPackages().size() > stats.size());
        // Index stats.size() is the first package added after the cost event, which holds the
        // device snapshot.
        ClientStat.DeviceStatEvent device = Kanas.get().getStatPackages().get(stats.size()).deviceStatEvent;
        print("kanas: device snapshot, os " + device.osVersion + ", battery " + device.batteryLevel + "%, screen "
                + device.screenWidth + "x" + device.screenHeight + ", " + device.permissionStatuses.length + " permissions");
    }
}

package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.TestChannel;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.sdk.KwaiSDK;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.StubServer;

/**
 * The web pages' JS bridge, on the SDK's native web view as the bridge's openNativeWebview opens
 * it. No page loads here: each test hands the page's bridge URLs to the web view's client and
 * reads the javascript: calls the page gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JsBridgeTest {
    /**
     * An https page on a host the bridge accepts; it serves both as the calling page's URL and as
     * the page the native web view must load.
     */
    private static final String PAGE = "https://help.videoapp.example/faq";
    private static StubServer stub;
    private GameActivity game;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    /** The game is up and the player signed in: the channel hands the sign-in to the framework. */
    @Before
    public void signIn() {
        // setup() takes the game activity through create, start and resume; the sign-in below then
        // reaches every login listener the channel registered, giving the game id g1 and token t1
        // that later appear in the cookies.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(new GameToken("g1", "t1", "s1", false, false));
        }
    }

    /** A page on an allowed host asks the bridge for a native web view on PAGE. */
    private AllInWebViewActivity open() {
        // dispatchJsBridgeUrl returns true when the bridge took the URL; the web view activity is
        // started from game, so its intent is read from game's shadow and used to build the
        // activity under test.
        assertTrue(new WebViewJsBridgeProxyManager().dispatchJsBridgeUrl(new WebView(game), null, game, PAGE,
                "jsbridge://openNativeWebview?url=" + Uri.encode(PAGE)));
        return Robolectric.buildActivity(AllInWebViewActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
    }

    private static <T extends View> T view(Activity activity, String name) {
        // Ids are resolved by resource name at run time, since the layout belongs to the SDK's
        // resources rather than to this test.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static WebView web(Activity page) {
        return view(page, "webview");
    }

    /** The page calls the bridge, as its WebView hands the URL to the page's client. */
    private static boolean call(Activity page, String url) {
        // Returns the client's verdict: true means the bridge consumed the URL, false leaves the
        // URL to the web view.
        return shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), url);
    }

    private static String pageGot(Activity page) {
        // Only the latest evaluated string is kept, so each assertion has to read it right after
        // the call that produced it.
        return shadowOf(web(page)).getLastEvaluatedJavascript();
    }

    /** The JSON handed to the callback in a javascript: call. */
    private static JSONObject json(String js) throws Exception {
        // Takes the text between the first '(' and the last ')'; for javascript:up({"result":2})
        // that is {"result":2}. A call without parentheses makes the substring fail.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Waits for a javascript: call other than the last one, from the SDK's background work. */
    private static String nextAnswer(Activity page) throws Exception {
        // Compared by identity rather than equals, so a new answer whose text repeats the previous
        // one still ends the wait.
        String before = pageGot(page);
        TestChannel.await(() -> pageGot(page) != before);
        return pageGot(page);
    }

    @Test
    public void theNativeWebViewLoadsThePageWithTheGameCookies() {
        AllInWebViewActivity page = open();
        assertEquals(PAGE, shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(page, "title_bar").getVisibility());
        // The cookie joins game id, game token and app id in that order; the first two come from
        // the sign-in in signIn().
        assertEquals("game_id=g1; game_token=t1; app_id=example_app_id", CookieManager.getInstance().getCookie(PAGE));
        // the https page may not pull plain-http scripts into the bridge's view
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(page).getSettings().getMixedContentMode());
    }

    @Test
    public void backWithThePagesFlagOnInlineDataPagesFinishes() {
        AllInWebViewActivity page = open();
        web(page).clearHistory();
        // Two data: URLs with neither authority nor path, so the bridge cannot tell them apart as
        // different pages.
        shadowOf(web(page)).pushEntryToHistory("data:text/html,one");
        shadowOf(web(page)).pushEntryToHistory("data:text/html,two");
        page.onBackPressed();
        // Back is not acted on at once: the page is first asked for goBackFlag(), and its answer
        // comes back through the evaluate callback as a JSON-quoted string holding {"flag":true}.
        assertEquals("javascript:goBackFlag()", pageGot(page));
        // neither entry has an authority or a path, so the first one counts as the same page
        shadowOf(web(page)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"flag\\\":true}\"");
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePageSetsTheTitleBarsRightButtonAndItsRedDot() {
        AllInWebViewActivity page = open();
        TextView right = view(page, "right_tv");
        View dot = view(page, "red_dot_iv");
        // No page loads here, so onPageFinished is called directly; it is what makes the activity
        // ask the page for setTopRightBtn().
        shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), PAGE);
        assertEquals("javascript:setTopRightBtn()", pageGot(page));
        // evaluateJavascript gives the page's answer as a JSON string
        shadowOf(web(page)).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"{\\\"text\\\":\\\"Share\\\",\\\"clickName\\\":\\\"share\\\"}\"");
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("Share", right.getText().toString());
        right.performClick();
        // clickName names the page function the button calls; the click passes it an empty object.
        assertEquals("javascript:share({})", pageGot(page));

        // hasNew=1 shows the red dot; hasNew=0 hides it with GONE, so it also takes no space in
        // the title bar.
        assertTrue(call(page, "jsbridge://setTopRightBtnStyle?hasNew=1"));
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertTrue(call(page, "jsbridge://setTopRightBtnStyle?hasNew=0"));
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void headersFeedbackFlagAndGameUidAnswerTheirCallbacks() throws Exception {
        AllInFeedBackClient.setGameUserId(42);
        AllInWebViewActivity page = open();
        assertTrue(call(page, "jsbridge://getDefaultHeaders?callback=headers"));
        JSONObject headers = json(pageGot(page));
        // Every common header the HTTP layer builds must reach the page with the same value, so
        // page requests and native requests carry matching headers.
        for (Map.Entry<String, String> header : OkHttpManager.buildCommonHeaders().entrySet()) {
            // a null value leaves its key out of the JSON
            assertEquals(header.getKey(), header.getValue(), headers.optString(header.getKey(), null));
        }
        // Besides matching the common headers, sdk-version is pinned to a literal value.
        assertEquals("1.4.11", headers.getString("sdk-version"));

        assertTrue(call(page, "jsbridge://checkShowFeedback?callback=feedback"));
        // the server's feedback_enable is not set here
        assertEquals("javascript:feedback({\"result\":0})", pageGot(page));
        assertTrue(call(page, "jsbridge://getGameUid?callback=uid"));
        // The uid set through AllInFeedBackClient as the int 42 comes back to the page as the
        // string "42".
        assertEquals("javascript:uid({\"uid\":\"42\"})", pageGot(page));
    }

    @Test
    public void goBackFinishAndOpenNativeWebview() {
        AllInWebViewActivity page = open();
        // With history present, goBack is taken by the bridge and turns into exactly one goBack on
        // the web view.
        shadowOf(web(page)).setCanGoBack(true);
        assertTrue(call(page, "jsbridge://goBack"));
        assertEquals(1, shadowOf(web(page)).getGoBackInvocations());

        assertTrue(call(page, "jsbridge://openNativeWebview?url=" + Uri.encode("https://news.videoapp.example/1")));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(AllInWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://news.videoapp.example/1", next.getStringExtra("extra_url"));
        assertTrue(next.getBooleanExtra("extra_need_show_title", false));
        // extra_cookie is read with a default of true, so the assertion fails both when the extra
        // is true and when it is missing.
        assertFalse(next.getBooleanExtra("extra_cookie", true));

        assertTrue(call(page, "jsbridge://finish"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void feedbackLogUploadsTheZippedLogs() throws Exception {
        // A log file inside a game subfolder of the SDK's log dir; it must come back in the zip as
        // log/game/today.log.
        File log = new File(DataUtil.getLogDir(RuntimeEnvironment.getApplication()), "game/today.log");
        log.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(log)) {
            out.write("the game's log");
        }
        AllInWebViewActivity page = open();
        assertTrue(call(page, "jsbridge://feedbackLog?callback=log"));
        // result 2 is the immediate answer while zipping and upload run in the background; the
        // final answer, with result 1 and fileUrl, arrives later.
        assertEquals("javascript:log({\"result\":2})", pageGot(page));
        JSONObject answer = json(nextAnswer(page));
        assertEquals(1, answer.getInt("result"));
        List<String> entries = new ArrayList<>();
        // The StubServer's file store is looked up by the fileUrl the bridge handed the page.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(stub.files().file(answer.getString("fileUrl"))))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("log/game/today.log"));
    }

    /** The player picks a photo from the gallery: its content URI, as the picker answers. */
    private static Uri photoInTheGallery(Activity page) throws Exception {
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = page.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (OutputStream out = page.getContentResolver().openOutputStream(uri)) {
            // 800 by 600 pixels: 0xff000000 sets full alpha and the random 24 bits fill the
            // colour, seeded with 1 so every run writes the same image.
            int[] pixels = new int[800 * 600];
            Random random = new Random(1);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xff000000 | random.nextInt(0x1000000);
            }
            Bitmap.createBitmap(pixels, 800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    @Test
    public void uploadSendsThePickedPhotoAsAJpeg() throws Exception {
        // Granted first, so the upload call opens the picker directly instead of requesting
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AllInWebViewActivity page = open();
        // scale=0.5 is passed, yet the width checked below is still 800 after decoding the stored
        // image.
        assertTrue(call(page, "jsbridge://upload?callback=up&scale=0.5"));
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        // The pick is started for a result with request code 9001; receiveResult below routes the
        // chosen photo back under that code.
        assertEquals(9001, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photoInTheGallery(page)));
        assertEquals("javascript:up({\"result\":2})", pageGot(page));
        JSONObject answer = json(nextAnswer(page));
        assertEquals(1, answer.getInt("result"));
        // cdnDomain and uri, as the upload service answered
        String url = answer.getString("fileUrl");
        // The picked file is photo.png, but the uploaded name ends in temp.jpg and the URL sits
        // under the StubServer's /files/.
        assertTrue(url, url.startsWith(stub.url() + "/files/") && url.endsWith("temp.jpg"));
        // Strips the server base so the file store is looked up by path alone.
        byte[] kept = stub.files().file(url.substring(stub.url().length()));
        assertEquals(800, BitmapFactory.decodeByteArray(kept, 0, kept.length).getWidth());
    }

    @Test
    public void onlyHttpsPagesOnTheAllowedHostsMayUseTheBridge() {
        WebView web = new WebView(game);
        WebViewJsBridgeProxyManager bridge = new WebViewJsBridgeProxyManager();
        String ask = "jsbridge://getGameUid?callback=uid";
        // Rejected in turn: plain http on an allowed host, the bare parent domain, a host that
        // only begins with an allowed name, an unrelated host, and no page at all.
        for (String page : new String[]{"http://help.videoapp.example/", "https://videoapp.example/",
                "https://help.videoapp.example.other.example/", "https://api.service.example/", null}) {
            assertFalse(page, bridge.dispatchJsBridgeUrl(web, null, game, page, ask));
            // nor do they get the game's cookies
            bridge.syncCookies(page, true);
            // For the null page getCookie is skipped, so that case only proves syncCookies returns
            // without throwing.
            assertNull(page, page == null ? null : CookieManager.getInstance().getCookie(page));
        }
        // None of the rejected calls produced any javascript: answer on the web view.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        // Accepted: the exact help host, and a deeper subdomain under another allowed domain.
        for (String page : new String[]{"https://help.videoapp.example/", "https://a.b.mediashare.example/x"}) {
            assertTrue(page, bridge.dispatchJsBridgeUrl(web, null, game, page, ask));
        }
        // other links of an allowed page are the page's own
        assertFalse(bridge.dispatchJsBridgeUrl(web, null, game, PAGE, "https://help.videoapp.example/next"));
    }

    @Test
    public void errorAnswers() throws Exception {
        AllInWebViewActivity page = open();
        // no history: goBack is left to the web view, as is a command the bridge does not know
        assertFalse(call(page, "jsbridge://goBack"));
        assertFalse(call(page, "jsbridge://share?callback=s"));
        // nothing to open without a url, no answer without a callback
        assertTrue(call(page, "jsbridge://openNativeWebview"));
        // Without a url the bridge still consumes the call, returning true, but starts no
        // activity.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(call(page, "jsbridge://getGameUid"));
        // Without a callback name there is nothing to evaluate, so the page's last evaluated
        // string stays null.
        assertNull(pageGot(page));

        // upload without storage permission asks for it and opens no picker; refused, a toast
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is denied here, so this upload call must request permission instead of opening
        // the picker.
        assertTrue(call(page, "jsbridge://upload?callback=up"));
        // the last activity started is the permission request, not the picker
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Answering the request with a denial shows the no-permission toast and sends no answer to
        // the page.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有存储权限", ShadowToast.getTextOfLatestToast());

        // allowed: the picker closed without a photo gets no answer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(call(page, "jsbridge://upload?callback=up"));
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        // Cancelled with null data; pageGot still being null also confirms that the earlier denial
        // sent the page nothing.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(pageGot(page));
        // a photo, but the upload service is out of reach: 9003 with the reason
        System.setProperty("allin.server.url", TestGameApp.CLOSED_SERVER);
        // Uploads now go to TestGameApp.CLOSED_SERVER, where the connection fails; the finally
        // block puts the StubServer URL back so later steps and tests can upload.
        try {
            assertTrue(call(page, "jsbridge://upload?callback=up"));
            pick = shadowOf(page).getNextStartedActivityForResult();
            shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photoInTheGallery(page)));
            assertEquals("javascript:up({\"result\":2})", pageGot(page));
            JSONObject answer = json(nextAnswer(page));
            assertEquals(9003, answer.getInt("result"));
            // The error message names the address whose connection failed.
            assertTrue(answer.toString(), answer.getString("error_msg").contains("127.0.0.1:9"));
        } finally {
            System.setProperty("allin.server.url", stub.url());
        }

        // signed out: the log upload answers 9002
        KwaiSDK.logoff();
        // logoff clears the game id off the test thread, so the test waits until getGameId is
        // empty before asking for the log upload.
        TestChannel.await(() -> TextUtils.isEmpty(AllInSDKClient.getGameId()));
        assertTrue(call(page, "jsbridge://feedbackLog?callback=log"));
        // right after its 2
        assertEquals("javascript:log({\"result\":9002,\"error_msg\":\"user not login\"})", pageGot(page));
    }
}

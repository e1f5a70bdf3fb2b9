/*
 * Tests the upload of zipped logs when the server asks for them through the upload_log action.
 * Signing in through AllInServer makes the framework query /game/user-status, whose actions the
 * StubServer sets. LogReportManager.LogReportListener then zips the game and SDK log folders,
 * uploads them, and records the outcome in the SDK's own log. An instruction that fails is kept in
 * the channel config under pref_key_log_report, retried when ActionTask runs on the next
 * foreground, and cleared once an upload succeeds.
 */
package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;
import static com.kwai.opensdk.allin.TestGameApp.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.task.ActionTask;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class LogReportManagerTest {
    private static StubServer stub;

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

    /** The device is on wifi (Robolectric's network info carries no type name). */
    @Before
    public void onWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // mTypeName is the private field behind NetworkInfo's type name, set by reflection because
        // the shadow's factory takes no name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /**
     * The channel SDK's part: its user signs in through the framework's server, which then asks
     * the user-status service for actions.
     */
    private static void signIn() throws Exception {
        // Counts earlier status checks so the wait ends on this sign-in's check, not on one left
        // by a previous test in the class.
        int checks = stub.requests("/game/user-status").size();
        AllInServer.getInstance().login("test", "{\"user\":\"player1\"}", false);
        waitUntil(() -> stub.requests("/game/user-status").size() > checks);
        // The wait ends when the request arrives, not when the answer's actions have run, so a
        // short pause gives them time to start.
        Thread.sleep(300);
    }

    private static String sdkLog() throws Exception {
        StringBuilder text = new StringBuilder();
        // Joins every file in the SDK log folder, read as UTF-8; listFiles gives null for a
        // missing folder, which would throw here.
        for (File log : DataUtil.getSdkDir(RuntimeEnvironment.getApplication()).listFiles()) {
            text.append(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    public void serverAskedLogsAreZippedUploadedAndReported() throws Exception {
        int reports = stub.files().logReports().size();
        // Both flags are set, so the action returned at sign-in asks for an upload.
        stub.framework().setAction("upload_log", new JSONObject().put("need_upload", true).put("force_upload", true));

        signIn();

        waitUntil(() -> stub.files().logReports().size() == reports + 1);
        // The report at index reports is the first one added after the count was taken, and it
        // names the stored zip.
        byte[] zip = stub.files().file(stub.files().logReports().get(reports));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // log/game/ appears as its own directory entry, while SDK logs sit under log/sdk/ with the
        // package name and an underscore as prefix.
        assertTrue(entries.toString(), entries.contains("log/game/"));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertTrue(entries.toString(), entries.stream().anyMatch(name -> name.startsWith("log/sdk/" + pkg + "_")));
        // On success the saved instruction is cleared, and the SDK log gains a file_upload event
        // whose file_size equals the zip's byte length.
        waitUntil(() -> DataUtil.getChannelConfig("pref_key_log_report").isEmpty());
        waitUntil(() -> sdkLog().contains("\"action\":\"allin_sdk_file_upload\",\"params\":{\"file_size\":\"" + zip.length + "\""));
    }

    @Test
    public void aFailedUploadIsRetriedAtTheNextActionCheck() throws Exception {
        // null removes the action, so the sign-in itself triggers no upload and only the listener
        // call below does.
        stub.framework().setAction("upload_log", null);
        signIn();
        int reports = stub.files().logReports().size();
        String instruction = new JSONObject().put("need_upload", true).toString();

        // With the closed server the upload fails, the SDK logs the failure with 9003, and the
        // instruction is saved.
        System.setProperty("allin.server.url", TestGameApp.CLOSED_SERVER);
        new LogReportManager.LogReportListener().onActionReceived(instruction);
        waitUntil(() -> sdkLog().contains("上传log 失败:9003"));
        System.setProperty("allin.server.url", stub.url());
        // The failed instruction is saved verbatim, ready for the retry.
        assertEquals(instruction, DataUtil.getChannelConfig("pref_key_log_report"));

        // the server no longer lists the action: the saved one is tried again
        new ActionTask().onForeground();
        waitUntil(() -> stub.files().logReports().size() == reports + 1);
        waitUntil(() -> DataUtil.getChannelConfig("pref_key_log_report").isEmpty());
    }

    @Test
    public void anUploadAnsweredWithNoJsonFailsAndTheNextCheckUploadsAgain() throws Exception {
        stub.framework().setAction("upload_log", null);
        signIn();
        int reports = stub.files().logReports().size();
        // split with limit -1 keeps trailing empty parts, so the length is the number of failure
        // lines plus one; a log with none gives 1.
        int failures = sdkLog().split("上传log 失败:9003", -1).length;
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request with 200 and the two bytes ok, which is not JSON, so the upload
        // must end as a 9003 failure.
        plain.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes("UTF-8"));
            exchange.close();
        });
        plain.start();
        try {
            System.setProperty("allin.server.url", "http://127.0.0.1:" + plain.getAddress().getPort());
            new LogReportManager.LogReportListener().onActionReceived(new JSONObject().put("need_upload", true).toString());
            // Waits for one failure line more than counted, since earlier tests in the class may
            // already have logged the same line.
            waitUntil(() -> sdkLog().split("上传log 失败:9003", -1).length > failures);
        } finally {
            System.setProperty("allin.server.url", stub.url());
            plain.stop(0);
        }
        // Back on the StubServer, the next foreground retries the saved instruction and exactly
        // one more report arrives.
        new ActionTask().onForeground();
        waitUntil(() -> stub.files().logReports().size() == reports + 1);
    }
}

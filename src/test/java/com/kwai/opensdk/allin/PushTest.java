/*
 * Runs the SDK under Robolectric as a game on a device whose manufacturer and log level are set
 * before the application attaches. A StubServer, reached through a system property, serves the
 * whole class. The first test reads the SDK's log files to check the order in which init looked
 * for a push implementation. It then hands PushImpl a channel token, logs in, and checks the
 * register request and the click acknowledgement. The second test sends a click with no target.
 * Both tests fetch the click receiver by reflection, register it under their own action and drain
 * the main looper so the broadcast is delivered.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.example.game.GameActivity;
import com.kwai.opensdk.allin.client.Push;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.push.PushChannel;
import com.kwai.opensdk.allin.internal.push.PushImpl;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NotificationUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PushTest.OppoPhone.class)
public class PushTest {
    /**
     * Shared by both tests and started in startServers, so its URL is in the system property
     * before each test's application attaches; TestGameApp substitutes its closed address only
     * when the property is absent.
     */
    private static StubServer stub;

    /** The game on an OPPO phone, with the SDK's debug lines logged. */
    public static class OppoPhone extends TestGameApp {
        @Override
        public void attachBaseContext(Context base) {
            // Both settings are made before super.attachBaseContext, so the SDK sees the
            // manufacturer and writes its debug lines from the moment it starts; sdkLog later
            // depends on those lines.
            ShadowBuild.setManufacturer("OPPO");
            ShadowLog.setLoggable("All_", Log.DEBUG);
            super.attachBaseContext(base);
        }
    }

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        // Cleared so that later test classes in the same JVM fall back to TestGameApp's closed
        // address.
        System.clearProperty("allin.server.url");
    }

    @Test
    public void noVendorPushRegistersTheHeldTokensAndAcksAClick() throws Exception {
        // Init tried the ROM's push, then the fallback; no vendor push class is on the class path
        assertTrue(Push.getInstance() instanceof PushImpl);
        String log = sdkLog();
        // The three markers must appear in this order: the manufacturer's class tried, then the
        // fallback, then the not-found error. A missing line gives -1, which fails the 0 <= oppo
        // check, and passing log as the message prints the whole log on failure.
        int oppo = log.indexOf("className: com.kwai.sdk.push.OppoPushImpl");
        int fallback = log.indexOf("push third:com.kwai.sdk.push.MiPushImpl");
        int none = log.indexOf("Push:Push Impl error : not found");
        assertTrue(log, 0 <= oppo && oppo < fallback && fallback < none);

        // A vendor push would hand over its token; the login then registers it
        PushImpl.setChannelToken(PushChannel.XIAOMI, "mi-token");
        String gameId = Player.login("player-1");
        // Waits up to 15000 ms for the register request, which must carry the game id from login
        // and the game token the stub holds for that account; the body maps the channel to its
        // token under the key "1".
        StubServer.Recorded register = stub.awaitRequest("/game/push/register", 15000);
        assertEquals(gameId, register.param("game_id"));
        assertEquals(stub.framework().account(gameId).getString("game_token"), register.param("game_token"));
        assertEquals("{\"lan\":\"zh\",\"token\":{\"1\":\"mi-token\"}}", register.bodyText());

        // The notification's click: its receiver (registered by whoever shows the notification)
        // acks the push and opens the game
        BroadcastReceiver click = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(NotificationUtil.class, "instance"), "clickReceiver");
        // The receiver is read through NotificationUtil's static instance and its clickReceiver
        // field by name, so renaming either breaks this lookup at run time, not at compile time.
        GlobalData.getApplication().registerReceiver(click, new IntentFilter("example.PUSH_CLICK"));
        // The push payload travels in the "data" extra; the ack's callback must equal this exact
        // string, as the last assertion checks.
        Intent open = new Intent(GlobalData.getApplication(), GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("data", "{\"push_id\":\"p1\"}");
        GlobalData.getApplication().sendBroadcast(new Intent("example.PUSH_CLICK").putExtra("uriIntent", open));
        // Idling the main looper delivers the broadcast; without it the receiver would not have
        // run when the next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GameActivity.class.getName(),
                shadowOf(GlobalData.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The ack is sent apart from starting the activity, so it is awaited here rather than read
        // at once.
        stub.awaitRequest("/game/push/ack_click", 15000);
        assertEquals("{\"push_id\":\"p1\"}", stub.framework().pushReports("ack_click").get(0).getString("callback"));
    }

    @Test
    public void aClickWithoutATargetOpensTheGamesSettingsScreen() {
        BroadcastReceiver click = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(NotificationUtil.class, "instance"), "clickReceiver");
        GlobalData.getApplication().registerReceiver(click, new IntentFilter("example.PUSH_CLICK"));
        // A click intent with no uriIntent extra makes the receiver open this package's
        // application details settings screen instead.
        GlobalData.getApplication().sendBroadcast(new Intent("example.PUSH_CLICK"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(GlobalData.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + GlobalData.getApplication().getPackageName(), opened.getDataString());
    }

    /**
     * Joins the text of every file in the SDK's log directory, each read as UTF-8, so the first
     * test can search init's push lookup lines across all of them.
     */
    private static String sdkLog() throws Exception {
        StringBuilder text = new StringBuilder();
        for (File log : DataUtil.getSdkDir(GlobalData.getApplication()).listFiles()) {
            text.append(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        }
        return text.toString();
    }
}

/*
 * Checks the device-identifier upload: with the identifier_collection option on, the SDK posts the
 * MD5 of the IMEI to /app/ad/active only after READ_PHONE_STATE is granted, and only once.
 * Robolectric's telephony shadow supplies the IMEI and the permission state. First the game
 * activity's init asks for the permission and nothing is sent. Then a permission result delivered
 * through AllInWebViewActivity triggers the upload. Finally a new init and a repeated result must
 * not add a second request.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.example.game.GameActivity;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class IdentifierUploadTest {
    private static final String IMEI = "861234567890123";
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("identifier_collection", true);
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void md5OfTheImeiIsPostedOnceWhenPermitted() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId(IMEI);
        phone.setReadPhoneStatePermission(false);

        // Init done: without the permission the SDK asks for it and sends nothing
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Init work runs in the background, so the looper is idled on each pass until the activity
        // has recorded a permission request.
        Player.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(game).getLastRequestedPermission() != null;
        });
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, no upload may have reached the stub yet.
        assertEquals(0, stub.requests("/app/ad/active").size());

        // The player grants it on the SDK's web page, which hands the result to the SDK
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granted both in the application and on the telephony shadow, which keeps its own
        // permission flag for reading the device id.
        phone.setReadPhoneStatePermission(true);
        // Any extra_url lets the page start; it serves here only to hand the permission result to
        // the SDK.
        AllInWebViewActivity page = Robolectric.buildActivity(AllInWebViewActivity.class,
                new Intent().putExtra("extra_url", "http://127.0.0.1:9/feedback")).setup().get();
        page.onRequestPermissionsResult(PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode(),
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        StubServer.Recorded upload = stub.awaitRequest("/app/ad/active", 15000);
        assertEquals("example_app_id", upload.param("app_id"));
        // The expected hash is the lowercase hex MD5 of the IMEI's UTF-8 bytes, padded to 32
        // digits because BigInteger drops leading zeros.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(IMEI.getBytes("UTF-8"))));
        assertEquals(md5, upload.json().getString("imei"));

        // Uploaded once: a later init done or permission result sends nothing more
        Robolectric.buildActivity(GameActivity.class).setup();
        page.onRequestPermissionsResult(PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode(),
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Half a second gives any stray second upload time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(1, stub.requests("/app/ad/active").size());
    }
}

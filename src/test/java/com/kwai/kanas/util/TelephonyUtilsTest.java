/*
 * Checks TelephonyUtils against a Robolectric shadow TelephonyManager with two slots, once with
 * the read-phone-state permission and once without. Both tests build the same phone through
 * twoSlotPhone, so only the permission flag differs between them. The second test also wraps the
 * application so that the telephony service lookup returns null. With the permission, ids come
 * back slot by slot. Without it, or without a manager, every id reads as an empty string, while
 * the phone count still answers.
 */
package com.kwai.kanas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TelephonyUtilsTest {

    /** A phone with two slots; without the permission its ids throw SecurityException. */
    private static Application twoSlotPhone(boolean permitted) {
        Application context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setPhoneCount(2);
        tm.setActiveModemCount(2);
        tm.setDeviceId("dev-0");
        tm.setDeviceId(0, "dev-0");
        tm.setDeviceId(1, "dev-1");
        // Slot 0's IMEI is set equal to its device id while slot 1's differs, so the expected list
        // shows whether a repeated id is listed twice.
        tm.setImei(0, "dev-0");
        tm.setImei(1, "imei-1");
        tm.setMeid(0, "meid-0");
        tm.setSubscriberId("imsi-0");
        tm.setReadPhoneStatePermission(permitted);
        return context;
    }

    @Test
    public void readsTheIdsOfEverySlot() {
        Application context = twoSlotPhone(true);

        assertEquals(2, TelephonyUtils.getPhoneCount(context));
        // Order is slot by slot: slot 0 gives dev-0 and meid-0 (its IMEI equals dev-0 and appears
        // only once), then slot 1 gives dev-1 and imei-1.
        assertEquals(Arrays.asList("dev-0", "meid-0", "dev-1", "imei-1"), TelephonyUtils.getDeviceIds(context));
        assertEquals("dev-0", TelephonyUtils.getDeviceId(context));
        assertEquals("imsi-0", TelephonyUtils.getImsi(context));
    }

    @Test
    public void withoutPermissionOrPhoneEveryIdIsEmpty() {
        Application context = twoSlotPhone(false);
        // The permission only guards the ids; the phone count is still read as 2.
        assertEquals(2, TelephonyUtils.getPhoneCount(context));
        assertTrue(TelephonyUtils.getDeviceIds(context).isEmpty());
        assertEquals("", TelephonyUtils.getDeviceIdAt(1, context));
        assertEquals("", TelephonyUtils.getDeviceId(context));
        assertEquals("", TelephonyUtils.getImsi(context));

        // Returns null only for the telephony service, so TelephonyUtils finds no manager while
        // every other service still resolves through the application.
        Context noPhone = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return Context.TELEPHONY_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        // With no manager the count falls back to 1 and each id to an empty string, for an indexed
        // slot as well as the default id.
        assertEquals(1, TelephonyUtils.getPhoneCount(noPhone));
        assertEquals("", TelephonyUtils.getImeiAt(0, noPhone));
        assertEquals("", TelephonyUtils.getDeviceId(noPhone));
    }
}

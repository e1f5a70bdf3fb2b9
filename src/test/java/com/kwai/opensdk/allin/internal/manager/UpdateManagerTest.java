/*
 * Checks that installing an upgrade listener on UpdateManager, when no newer version is known, at
 * once reports onNoUpdate and no other callback.
 */
package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class UpdateManagerTest {

    @Test
    public void listenerHearsNoUpdateWhenNothingNewerIsKnown() {
        // Each callback appends its name, so the final string shows both which callbacks fired and
        // how many times.
        final List<String> calls = new ArrayList<>();
        UpdateManager.getInstance().setUpgradeListener(new AllInApkUpgradeListener() {
            public void onStart() { calls.add("onStart"); }
            public void onProgress(int progress) { calls.add("onProgress"); }
            public void onVersionFound(VersionInfo version) { calls.add("onVersionFound"); }
            public void onNoUpdate() { calls.add("onNoUpdate"); }
            public void onDownloaded(VersionInfo version) { calls.add("onDownloaded"); }
            public void onError() { calls.add("onError"); }
        });
        // This is asserted straight after setUpgradeListener, with no looper idled, so the
        // callback has to arrive during that call.
        assertEquals("[onNoUpdate]", calls.toString());
    }
}

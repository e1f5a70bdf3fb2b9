/*
 * Drives ABConfigTask's hooks by hand against a stub whose AB configs carry a policy number. After
 * each hook it checks which handler holds which value and which changes reach the ABConfigClient
 * listener. The steps depend on their order. A login fills the live and cached handlers. Repeating
 * it with equal values reports nothing, while changed values report again. The next start fills
 * storage, and turning the option off stops fetches.
 */
package com.kwai.opensdk.allin.internal.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.abtest.handler.DataHandler;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.StubServer;

/**
 * The AB task's hooks are called as the dispatcher calls them (onPause on login, onStartup on the
 * next start), on the test's thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class AbPoliciesTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("abtest_enable", true);
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    /** What each handler holds, by handler class, keys sorted. */
    private static String held() {
        // The outer TreeMap sorts handlers by simple class name, and each inner copy sorts keys.
        // The printed string is therefore stable whatever order abTests and the private "values"
        // maps use.
        Map<String, Object> held = new TreeMap<>();
        for (DataHandler handler : ABConfigTask.getInstance().abTests) {
            Map<String, Object> values = ReflectionHelpers.getField(handler, "values");
            held.put(handler.getClass().getSimpleName(), new TreeMap<>(values));
        }
        return held.toString();
    }

    @Test
    public void eachPolicyStoresCachesOrComparesItsValues() throws Exception {
        // The start is over (its AB task ran before the fingerprint request) and the flag is on
        stub.awaitRequest("/api/v1/dfp", 15000);
        // Comes from the options fetched at startup, where startServers turned "abtest_enable" on.
        assertTrue(ConfigManager.isAbTestEnabled());
        List<List<String>> changes = new ArrayList<>();
        // Each report adds one list of changed keys, so changes.size() counts reports.
        ABConfigClient.getInstance().setChangeListener(changes::add);
        // Signed in, as AllInServer leaves the account after a login
        AccountModel account = new AccountModel();
        account.setUid("1000001");
        account.setToken("token-1");
        UserPlugin.getInstance().setAccountInfo(account);
        // The last argument is the policy. The assertions below show 0 ending in
        // StorageDataHandler, 1 in CacheDataHandler and 2 in AbConfigDataHandler.
        stub.framework().setAbConfig("stored", "s1", 0);
        stub.framework().setAbConfig("cached", "c1", 1);
        stub.framework().setAbConfig("live", "l1", 2);
        stub.framework().setAbConfig("session", "x1", 3);

        // Login: the live value is compared and, being new, reported; the per-game copy fills the
        // cache; the stored and the session value are kept nowhere yet
        ABConfigTask.getInstance().onPause();
        // Only the policy-2 key is compared and reported, as a list of one key.
        assertEquals("[[live]]", changes.toString());
        assertEquals("{AbConfigDataHandler={live=l1}, CacheDataHandler={cached=c1}, SessionDataHandler={}, StorageDataHandler={}}", held());

        // The same values again: nothing changed
        ABConfigTask.getInstance().onPause();
        assertEquals(1, changes.size());

        stub.framework().setAbConfig("live", "l2", 2);
        stub.framework().setAbConfig("cached", "c2", 1);
        ABConfigTask.getInstance().onPause();
        // Only "live" is reported again. The cached value changes to c2 silently.
        assertEquals("[[live], [live]]", changes.toString());
        assertEquals("{AbConfigDataHandler={live=l2}, CacheDataHandler={cached=c2}, SessionDataHandler={}, StorageDataHandler={}}", held());

        // Next start: the stored config fills storage and cache, and tells no one
        ABConfigTask.getInstance().onStartup();
        // Still two reports, so the start added none.
        assertEquals(2, changes.size());
        assertEquals("{AbConfigDataHandler={live=l2}, CacheDataHandler={cached=c2}, SessionDataHandler={}, StorageDataHandler={stored=s1}}", held());

        // Turned off on the server: no fetch at all
        stub.framework().setOption("abtest_enable", false);
        // A fresh ConfigTask startup refetches the options, so the SDK picks up the flag now being
        // off.
        new ConfigTask().onStartup();
        // Counted just before the foreground hook, so the assertion measures that hook alone.
        int fetches = stub.requests("/game/abtest/client_conf/all").size();
        ABConfigTask.getInstance().onForeground();
        assertEquals(fetches, stub.requests("/game/abtest/client_conf/all").size());
    }
}

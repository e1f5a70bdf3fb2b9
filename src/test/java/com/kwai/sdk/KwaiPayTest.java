/*
 * Runs AllInSDKClient.pay from the game's call to the AllInPayListener under Robolectric. Before
 * each test the game activity is built, and a sign-in is delivered by calling the channel's login
 * listeners directly. StubServer provides the billing and gateway endpoints through
 * allin.server.url, and it keeps the orders, their states and the requests it received for the
 * tests to read back. The pay flow's GatewayPayActivity is built by hand from the intent the game
 * activity recorded. idleUntil runs the main looper until the awaited callback appears in calls.
 */
package com.kwai.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.example.game.GameActivity;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;

/** Pay from the game's call to its callback, against the billing stand-in (orders stay unpaid). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class KwaiPayTest {
    /**
     * Shared by the whole class, so orders pile up from test to test. Tests therefore compare
     * against a count taken earlier, or look at lastOrder().
     */
    private static StubServer stub;
    private ActivityController<GameActivity> game;
    /**
     * A synchronized list, so the listener can append from whichever thread runs it while the test
     * thread reads.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Records each callback as one string, "failed <code> <msg>" or "success <json>", so a whole
     * sequence of callbacks is checked with one toString comparison.
     */
    private final AllInPayListener listener = new AllInPayListener() {
        public void onPayFailed(int code, String msg) { calls.add("failed " + code + " " + msg); }
        public void onPaySuccess(PayResultModel model) { calls.add("success " + model.toJson()); }
    };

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

    /** The game's screen is up and the player signed in through the channel ("ks"). */
    @Before
    public void logIn() {
        // setup() takes the activity through create, start and resume, so it is the top activity
        // when pay is called.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The game id g1 and token t1 are the values the gateway request must carry, as the first
        // test checks.
        GameToken token = new GameToken("g1", "t1", "s1", false, false);
        KwaiAPIFactory.setGameToken(token);
        // Calls every registered login listener the way the channel does after a sign-in, so the
        // SDK's account state is filled in without a login flow.
        for (ILoginListener login : KwaiAPIFactory.getLoginListeners()) {
            login.onSuccess(token);
        }
        // Drops any pay left waiting by an earlier test, so hasPendingPay() starts out false in
        // the real-name test.
        PayPlugin.getInstance().clearPendingPay();
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // The deadline is 15 seconds; when it passes, the assertTrue below fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, then sleeps so that background threads can
            // move on before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Every field is filled, so only the price changes between calls; a price of 0 gives the
     * "params lose:money" failure.
     */
    private static PayModel model(int price) {
        PayModel model = new PayModel();
        model.setAppId("example_app_id");
        model.setChannel("ks");
        model.setRoleId("r1");
        model.setRoleName("hero");
        model.setRoleLevel("3");
        model.setServerId("s1");
        model.setServerName("east");
        model.setProductId("gem60");
        model.setProductName("60 gems");
        model.setProductDesc("a bag of gems");
        model.setPrice(price);
        model.setCoinName("CNY");
        model.setPayNotifyUrl("http://game.example/notify");
        model.setUserIp("10.0.0.2");
        model.setExtension("game-ext-1");
        // The uid matches the signed-in token's game id g1.
        model.setUid("g1");
        return model;
    }

    /** Runs the channel's gateway screen the pay started, and returns it. */
    private Activity gateway() throws Exception {
        // Waits until the game activity has recorded a started activity. peek leaves it in place,
        // and getNextStartedActivity below takes it out.
        idleUntil(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
        // Robolectric does not launch started activities by itself, so the gateway screen is built
        // from the recorded intent and set up here.
        Activity pay = Robolectric.buildActivity(GatewayPayActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup().get();
        // The gateway screen finishes itself once its work is done, which is the signal this
        // helper waits for.
        idleUntil(() -> pay.isFinishing());
        return pay;
    }

    private String lastOrder() {
        List<String> orders = stub.billing().orders();
        // Orders are appended, so the last one is the newest. This throws if no order exists yet.
        return orders.get(orders.size() - 1);
    }

    @Test
    public void anOrderPlacedByTheSdkStaysUnpaidAndThePayFails() throws Exception {
        // Watches the decor view's children, so each overlay the pay adds or removes is recorded
        // in order.
        final List<String> overlays = new ArrayList<>();
        ((ViewGroup) game.get().getWindow().getDecorView()).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    public void onChildViewAdded(View parent, View child) { overlays.add("shown"); }
                    public void onChildViewRemoved(View parent, View child) { overlays.add("gone"); }
                });
        AllInSDKClient.pay(model(600), listener);
        gateway();
        idleUntil(() -> !calls.isEmpty());
        String order = lastOrder();
        // An unpaid order ends in code 2 with the message "[2]order <id> unpaid".
        assertEquals("[failed 2 [2]order " + order + " unpaid]", calls.toString());
        // The pay showed exactly one overlay and removed it again.
        assertEquals("[shown, gone]", overlays.toString());
        assertEquals("unpaid", stub.billing().orderState(order));
        // The order's money is 600, the price passed in.
        assertEquals("600", stub.billing().order(order).get("money"));
        assertEquals("g1", stub.billing().order(order).get("game_id"));
        StubServer.Recorded pay = stub.lastRequest(GatewayPayActivity.PATH_GATEWAY_PAY);
        // The gateway request carries the signed-in game id as user_id and the game token as
        // access_token.
        assertEquals("g1", pay.form().get("user_id"));
        assertEquals("t1", pay.form().get("access_token"));
    }

    @Test
    public void aPaidOrderFromTheGameServerOpensTheCashierAndReturnsTheGamesExtension() throws Exception {
        PayModel first = model(600);
        // This first pay only serves to place an order and leave its server info on the model.
        AllInSDKClient.pay(first, listener);
        gateway();
        idleUntil(() -> !calls.isEmpty());
        // Removes the first pay's unpaid failure, so the wait below waits for the second result.
        calls.clear();
        // the game's server holds the order (here the one placed above); the test's own call pays it
        String order = lastOrder();
        // The stub now reports that order as paid.
        stub.billing().setPaid(order);
        PayModel paid = model(600);
        // Passing the first model's server info makes the second pay act on the same order, which
        // the last assertion confirms through getOrderId().
        paid.setServerInfo(first.getServerInfo());
        AllInSDKClient.pay(paid, listener);
        gateway();
        idleUntil(() -> !calls.isEmpty());
        // A success hands back only the product id and the game's extension.
        assertEquals("[success " + new JSONObject().put("product_id", "gem60").put("extension", "game-ext-1") + "]", calls.toString());
        // A paid order opens GatewayH5PayActivity, started from the application rather than from
        // the game activity.
        assertEquals(GatewayH5PayActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(order, paid.getOrderId());
    }

    @Test
    public void order119AsksForRealNameAndTheOrderResumesOnceOnSuccess() throws Exception {
        // From here the stub holds orders for g1 until realNamed("g1") is called.
        stub.billing().requireRealName("g1");
        AllInSDKClient.pay(model(600), listener);
        // the channel's certification succeeds (as KwaiSDK's CertificationCallback reports it)
        // once the order waits for it
        long end = System.currentTimeMillis() + 15000;
        // Polls without idling the looper and waits until the pay is parked waiting for real-name.
        while (!PayPlugin.getInstance().hasPendingPay()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The order count is taken before the pay resumes, so exactly one new order can be
        // checked.
        int before = stub.billing().orders().size();
        stub.billing().realNamed("g1");
        // Result 0 with "success" is the report that lets the parked pay resume.
        AllInServer.getInstance().onRealNameResult(0, "success");
        gateway();
        idleUntil(() -> !calls.isEmpty());
        // Exactly one order was placed on resuming.
        assertEquals(before + 1, stub.billing().orders().size());
        assertEquals("[failed 2 [2]order " + lastOrder() + " unpaid]", calls.toString());
        // a later real-name success places nothing
        AllInServer.getInstance().onRealNameResult(0, "success");
        // The wait and idle give a second order time to appear. The unchanged count shows that the
        // parked pay was used up by the first success.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, stub.billing().orders().size());
    }

    @Test
    public void withoutAUserAnActivityOrAPriceNoOrderIsPlaced() throws Exception {
        int before = stub.billing().orders().size();
        // A price of 0 fails at once with 3004 "params lose:money".
        AllInSDKClient.pay(model(0), listener);
        // With the account info cleared, the next pay fails with 3016.
        UserPlugin.getInstance().clearAccountInfo();
        AllInSDKClient.pay(model(600), listener);
        // Finishes activities until none is left on top, so the third pay fails with 1005.
        for (Activity top; (top = ActivityLifeCycleManager.getInstance().getTopActivity()) != null; ) {
            top.finish();
        }
        AllInSDKClient.pay(model(600), listener);
        // All three failures arrive, in the order the pays were called.
        idleUntil(() -> calls.size() == 3);
        assertEquals("[failed 3004 params lose:money , failed 3016 user info is null, failed 1005 Activity is null]",
                calls.toString());
        // None of the three placed an order.
        assertEquals(before, stub.billing().orders().size());
    }

    @Test
    public void aBadOrderIsReported3013() throws Exception {
        // Three malformed server infos: one is not JSON, one is JSON without biz_content, and one
        // has every field but a timestamp that is not a time.
        PayModel noJson = model(600);
        noJson.setServerInfo("not json");
        PayModel noBizContent = model(600);
        noBizContent.setServerInfo("{\"merchant_id\":\"m\"}");
        PayModel badTimestamp = model(600);
        badTimestamp.setServerInfo("{\"biz_content\":\"{}\",\"merchant_id\":\"m\",\"timestamp\":\"noon\","
                + "\"sign\":\"x\",\"version\":\"1.0\",\"format\":\"json\"}");
        for (PayModel model : new PayModel[]{noJson, noBizContent, badTimestamp}) {
            AllInSDKClient.pay(model, listener);
        }
        idleUntil(() -> calls.size() == 3);
        for (String call : calls) {
            // The assertion message is the call itself, so a failure shows which one broke.
            assertTrue(call, call.startsWith("failed 3013 "));
        }
        // The message is "orderInfo:" followed by the raw server info.
        assertEquals("failed 3013 orderInfo:" + badTimestamp.getServerInfo(), calls.get(2));
    }
}

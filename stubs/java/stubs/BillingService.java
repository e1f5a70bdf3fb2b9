/*
 * Stands in for the billing server's order API (/api/order, form POST from PayPlugin) and its
 * gateway pay service (/pay/gateway/order, form POST from the channel's GatewayPayActivity). Each
 * order gets a fresh out_trade_no and starts "unpaid"; nothing here ever pays it: only a test's own
 * call to setPaid switches an order to "paid". The gateway answers an unpaid order with result
 * UNPAID (the cashier is not opened), a paid one with result 1 and the cashier's pay_url, and an
 * order it did not issue (biz_content or sign not its own) with NO_ORDER. A game id a test gave to
 * requireRealName gets code 119 on /api/order until the test's realNamed.
 */
package stubs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BillingService {

    private static final String[] BIZ_FIELDS = {"product_id", "product_name", "product_desc", "money",
            "currency_type", "notify_url"};

    // out_trade_no -> the form fields as sent
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, String> states = new LinkedHashMap<String, String>();
    private final Set<String> withoutRealName = new HashSet<String>();
    private final String url;

    public static final int UNPAID = 2;
    public static final int NO_ORDER = 3004;

    BillingService(final StubServer server) {
        url = server.url();
        server.route("POST", "/pay/gateway/order", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                return StubServer.Reply.json(gatewayPay(request.form()));
            }
        });
        server.route("POST", "/api/order", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                return StubServer.Reply.json(createOrder(request));
            }
        });
    }

    private synchronized JSONObject createOrder(StubServer.Recorded request) throws Exception {
        Map<String, String> form = request.form();
        if (withoutRealName.contains(form.get("game_id"))) {
            return new JSONObject().put("code", 119).put("message", "real name required");
        }
        String outTradeNo = UUID.randomUUID().toString().replace("-", "");
        orders.put(outTradeNo, form);
        states.put(outTradeNo, "unpaid");

        JSONObject biz = new JSONObject().put("out_trade_no", outTradeNo);
        for (String key : BIZ_FIELDS) {
            if (form.containsKey(key)) {
                biz.put(key, form.get(key));
            }
        }
        String bizContent = biz.toString();
        // the merchant is the game (form field app_id, else the query's); the channel bridge parses timestamp as a long
        String merchantId = form.containsKey("app_id") ? form.get("app_id") : request.param("app_id");
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject order = new JSONObject()
                .put("merchant_id", merchantId)
                .put("biz_content", bizContent)
                .put("timestamp", timestamp)
                .put("sign", sign(merchantId, bizContent, timestamp))
                .put("version", "1.0")
                .put("format", "json");
        return new JSONObject().put("code", 1).put("message", "ok").put("data", order);
    }

    private static String sign(String merchantId, String bizContent, String timestamp) {
        return StubServer.hex("SHA-256", (merchantId + bizContent + timestamp).getBytes(StubServer.UTF8));
    }

    private synchronized JSONObject gatewayPay(Map<String, String> form) throws Exception {
        String bizContent = form.get("biz_content");
        String outTradeNo = bizContent == null ? null : new JSONObject(bizContent).optString("out_trade_no");
        if (!states.containsKey(outTradeNo)
                || !sign(form.get("merchant_id"), bizContent, form.get("timestamp")).equals(form.get("sign"))) {
            return new JSONObject().put("result", NO_ORDER).put("error_msg", "no such order");
        }
        if (!"paid".equals(states.get(outTradeNo))) {
            return new JSONObject().put("result", UNPAID).put("error_msg", "order " + outTradeNo + " unpaid");
        }
        return new JSONObject().put("result", 1).put("provider", "cashier")
                .put("pay_url", url + "/pay/cashier?out_trade_no=" + outTradeNo);
    }

    /** Orders from this game id are turned down with code 119 until realNamed. */
    public synchronized void requireRealName(String gameId) {
        withoutRealName.add(gameId);
    }

    public synchronized void realNamed(String gameId) {
        withoutRealName.remove(gameId);
    }

    /** "unpaid" or "paid", or null for an unknown out_trade_no. */
    public synchronized String orderState(String outTradeNo) {
        return states.get(outTradeNo);
    }

    /** The form fields the order was created with, or null. */
    public synchronized Map<String, String> order(String outTradeNo) {
        Map<String, String> form = orders.get(outTradeNo);
        return form == null ? null : new LinkedHashMap<String, String>(form);
    }

    /** The out_trade_no of every order, oldest first. */
    public synchronized List<String> orders() {
        return new ArrayList<String>(orders.keySet());
    }

    /** A test's own decision that the order was paid. */
    public synchronized void setPaid(String outTradeNo) {
        if (!states.containsKey(outTradeNo)) {
            throw new IllegalArgumentException("no order " + outTradeNo);
        }
        states.put(outTradeNo, "paid");
    }
}

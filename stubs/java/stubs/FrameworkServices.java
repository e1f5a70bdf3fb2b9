/*
 * Stands in for the framework's game service: options (/game/options), AB test
 * (/game/abtest/client_conf/all), user-status actions (/game/user-status), feedback has-new
 * (/game/feedback/has-new), login for the non-"ks" platforms (/game/login), push register and acks
 * (/game/push/<action>), ad active (/app/ad/active), ad pay (/app/ad/action/pay) and the monitor
 * collector (/rest/gamecloud/gw/monitor). Answers come from what the caller set here and what the
 * SDK sent; everything sent is kept.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FrameworkServices {

    private final JSONObject options = new JSONObject();
    private final JSONObject abConfig = new JSONObject();
    private final JSONObject actions = new JSONObject();
    private boolean feedbackHasNew;
    // game_id -> {platform, app_id, user, game_token, token_sign, ts}
    private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    // platform + user info as sent -> game_id, so the same channel user keeps its game_id
    private final Map<String, String> gameIds = new HashMap<String, String>();
    private final Map<String, List<JSONObject>> pushReports = new HashMap<String, List<JSONObject>>();
    private final List<JSONObject> adActive = new ArrayList<JSONObject>();
    private final List<JSONObject> adPay = new ArrayList<JSONObject>();
    private final List<JSONObject> monitorRows = new ArrayList<JSONObject>();

    FrameworkServices(StubServer server) {
        server.route("GET", "/game/options", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                synchronized (FrameworkServices.this) {
                    return StubServer.Reply.json(new JSONObject(options.toString()).put("result", 1));
                }
            }
        });
        server.route("GET", "/game/abtest/client_conf/all", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                synchronized (FrameworkServices.this) {
                    return StubServer.Reply.json(new JSONObject().put("result", 1).put("config", new JSONObject(abConfig.toString())));
                }
            }
        });
        server.route("GET", "/game/user-status", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                synchronized (FrameworkServices.this) {
                    return StubServer.Reply.json(new JSONObject().put("result", 1).put("actions", new JSONObject(actions.toString())));
                }
            }
        });
        server.route("GET", "/game/feedback/has-new", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                synchronized (FrameworkServices.this) {
                    return StubServer.Reply.json(new JSONObject().put("result", 1).put("has_new", feedbackHasNew));
                }
            }
        });
        server.route("POST", "/game/login", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                return StubServer.Reply.json(login(request));
            }
        });
        server.routePrefix("POST", "/game/push/", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                JSONObject body = request.json();
                synchronized (FrameworkServices.this) {
                    String action = request.path.substring("/game/push/".length());
                    if (!pushReports.containsKey(action)) {
                        pushReports.put(action, new ArrayList<JSONObject>());
                    }
                    pushReports.get(action).add(body);
                }
                return StubServer.Reply.json(new JSONObject().put("result", 1));
            }
        });
        server.route("POST", "/app/ad/active", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                JSONObject body = request.json();
                synchronized (FrameworkServices.this) {
                    adActive.add(body);
                }
                return StubServer.Reply.json(new JSONObject().put("result", 1));
            }
        });
        server.route("POST", "/app/ad/action/pay", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                JSONObject body = request.json();
                synchronized (FrameworkServices.this) {
                    adPay.add(body);
                }
                return StubServer.Reply.json(new JSONObject().put("result", 1));
            }
        });
        server.route("POST", "/rest/gamecloud/gw/monitor", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                JSONObject envelope = request.json();
                JSONArray infos = envelope.getJSONArray("monitorInfos");
                synchronized (FrameworkServices.this) {
                    for (int i = 0; i < infos.length(); i++) {
                        JSONObject row = new JSONObject(infos.getJSONObject(i).toString());
                        row.put("model", envelope.opt("model"));
                        row.put("deviceId", envelope.opt("deviceId"));
                        row.put("gid", envelope.opt("gid"));
                        monitorRows.add(row);
                    }
                }
                // MonitorReporter reads status 0 as accepted
                return StubServer.Reply.json(new JSONObject().put("status", 0));
            }
        });
    }

    /** Issues a game_id (kept per platform and user info) and a fresh game_token. */
    private synchronized JSONObject login(StubServer.Recorded request) throws Exception {
        String platform = request.param("platform");
        String user = request.bodyText();
        String userKey = platform + "\n" + user;
        String gameId = gameIds.get(userKey);
        if (gameId == null) {
            gameId = String.valueOf(1000000 + gameIds.size() + 1);
            gameIds.put(userKey, gameId);
        }
        String gameToken = UUID.randomUUID().toString().replace("-", "");
        long ts = System.currentTimeMillis();
        String tokenSign = StubServer.hex("SHA-1", (gameId + gameToken + ts).getBytes(StubServer.UTF8));
        accounts.put(gameId, new JSONObject().put("platform", platform).put("app_id", request.param("app_id"))
                .put("user", user).put("game_token", gameToken).put("token_sign", tokenSign).put("ts", ts));
        return new JSONObject().put("result", 1).put("game_id", gameId).put("game_token", gameToken)
                .put("token_sign", tokenSign).put("ts", ts);
    }

    /** Sets a top-level flag of the options answer (cert_force, anti_addiction, ...); null removes it. */
    public synchronized void setOption(String key, Object value) {
        try {
            options.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sets one AB test key: {"value": value, "policy": policy}. */
    public synchronized void setAbConfig(String key, Object value, int policy) {
        try {
            abConfig.put(key, new JSONObject().put("value", value).put("policy", policy));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sets one user-status action, e.g. "upload_log" {"need_upload":true}; null removes it. */
    public synchronized void setAction(String type, Object value) {
        try {
            actions.put(type, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void setFeedbackHasNew(boolean hasNew) {
        feedbackHasNew = hasNew;
    }

    /** What login issued for a game_id ({platform, app_id, user, game_token, token_sign, ts}), or null. */
    public synchronized JSONObject account(String gameId) {
        return accounts.get(gameId);
    }

    /** The bodies posted to /game/push/<action> ("register", "ack_click", ...). */
    public synchronized List<JSONObject> pushReports(String action) {
        List<JSONObject> list = pushReports.get(action);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    public synchronized List<JSONObject> adActive() {
        return new ArrayList<JSONObject>(adActive);
    }

    public synchronized List<JSONObject> adPay() {
        return new ArrayList<JSONObject>(adPay);
    }

    /** Every monitor row received, each with the envelope's model, deviceId and gid added. */
    public synchronized List<JSONObject> monitorRows() {
        return new ArrayList<JSONObject>(monitorRows);
    }
}

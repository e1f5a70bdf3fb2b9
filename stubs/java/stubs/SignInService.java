/*
 * Stands in for the game sign-in service at the paths LoginService names (visitor and stand-alone
 * login, auth-code login, token refresh, logout, welcome text, binding the Kwai account of an auth
 * code to a signed-in account, live and watch-live permission) and for the OAuth authorize page
 * (GET /oauth2/authorize), which answers with the redirect <redirect_uri>?code=...&state=... that
 * the H5 page follows. It issues auth codes (each taken once), game ids, game tokens and refresh
 * tokens for what it is sent and keeps them: refresh, logout and the welcome text check them, and a
 * logout ends the account's tokens. Visitor and stand-alone accounts are keyed to the device id sent,
 * code logins to the app's Kwai user. A bind makes later Kwai logins reach the bound account. Live
 * permission is granted to a signed-in account by an auth code and then answered by the query for
 * that sign-in.
 */
package stubs;

import com.kwai.opensdk.service.LoginService;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class SignInService {

    // game_id -> {app_id, user_name, game_token, token_sign, refresh_token}; tokens removed on logout
    private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    // app id + who signed in -> game_id, so the same user keeps its game_id
    private final Map<String, String> gameIds = new HashMap<String, String>();
    // auth code -> app id, until a code login takes it
    private final Map<String, String> codes = new HashMap<String, String>();

    private final StubServer server;

    SignInService(StubServer server) {
        this.server = server;
        server.route("GET", "/oauth2/authorize", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                String redirect = request.param("redirect_uri");
                if (redirect == null || request.param("app_id") == null) {
                    return StubServer.Reply.json(400, new JSONObject().put("result", 0)
                            .put("error_msg", "app_id and redirect_uri are required"));
                }
                String state = request.param("state") == null ? "" : request.param("state");
                return new StubServer.Reply(302, "text/plain", new byte[0]).header("Location", redirect
                        + "?code=" + authorize(request.param("app_id")) + "&state=" + URLEncoder.encode(state, "UTF-8"));
            }
        });
        server.route("POST", LoginService.PATH_VISITOR_LOGIN, new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                Map<String, String> form = request.form();
                boolean standAlone = "true".equals(form.get(LoginService.REQ_STANDALONE));
                return StubServer.Reply.json(signIn(form.get(LoginService.REQ_APP_ID),
                        (standAlone ? "stand-alone " : "visitor ") + form.get(LoginService.REQ_DEVICE_ID)));
            }
        });
        server.route("POST", LoginService.PATH_CODE_LOGIN, new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                Map<String, String> form = request.form();
                return StubServer.Reply.json(codeLogin(form.get(LoginService.REQ_APP_ID), form.get(LoginService.REQ_CODE)));
            }
        });
        server.route("POST", LoginService.PATH_REFRESH_TOKEN, new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                Map<String, String> form = request.form();
                return StubServer.Reply.json(refresh(form.get(LoginService.REQ_GAME_ID), form.get(LoginService.REQ_REFRESH_TOKEN)));
            }
        });
        server.route("POST", LoginService.PATH_LOGOUT, new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                Map<String, String> form = request.form();
                return StubServer.Reply.json(logout(form.get(LoginService.REQ_GAME_ID), form.get(LoginService.REQ_GAME_TOKEN)));
            }
        });
        server.route("GET", LoginService.PATH_WELCOME, new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                JSONObject account = signedIn(request.param(LoginService.REQ_GAME_ID), request.param(LoginService.REQ_GAME_TOKEN));
                return StubServer.Reply.json(account == null ? refusal("not signed in")
                        : new JSONObject().put("result", 1).put(LoginService.RES_USER_NAME, account.getString("user_name")));
            }
        });
        server.route("POST", LoginService.PATH_BIND, new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                Map<String, String> form = request.form();
                return StubServer.Reply.json(bind(form.get(LoginService.REQ_APP_ID), form.get(LoginService.REQ_CODE),
                        form.get(LoginService.REQ_GAME_ID), form.get(LoginService.REQ_GAME_TOKEN)));
            }
        });
        server.route("GET", LoginService.PATH_LIVE_INFO, new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                return StubServer.Reply.json(live(request.param(LoginService.REQ_APP_ID), null,
                        request.param(LoginService.REQ_GAME_ID), request.param(LoginService.REQ_GAME_TOKEN),
                        request.param(LoginService.REQ_IS_ANCHOR)));
            }
        });
        server.route("POST", LoginService.PATH_LIVE_AUTHORIZE, new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                Map<String, String> form = request.form();
                return StubServer.Reply.json(live(form.get(LoginService.REQ_APP_ID), form.get(LoginService.REQ_CODE),
                        form.get(LoginService.REQ_GAME_ID), form.get(LoginService.REQ_GAME_TOKEN),
                        form.get(LoginService.REQ_IS_ANCHOR)));
            }
        });
    }

    /** Issues an auth code for the app's Kwai user, as the authorize page and the Kwai app get one. */
    public synchronized String authorize(String appId) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, appId);
        return code;
    }

    private synchronized JSONObject codeLogin(String appId, String code) throws Exception {
        if (code == null || appId == null || !appId.equals(codes.remove(code))) {
            return refusal("invalid code");
        }
        return signIn(appId, "kwai user");
    }

    private synchronized JSONObject signIn(String appId, String userName) throws Exception {
        if (appId == null) {
            return refusal("app_id is required");
        }
        String gameId = gameIds.get(appId + "\n" + userName);
        if (gameId == null) {
            gameId = String.valueOf(2000000 + gameIds.size() + 1);
            gameIds.put(appId + "\n" + userName, gameId);
        }
        JSONObject account = new JSONObject().put("app_id", appId).put("user_name", userName);
        accounts.put(gameId, account);
        return issueTokens(gameId, account).put(LoginService.RES_GAME_ID, gameId);
    }

    private synchronized JSONObject refresh(String gameId, String refreshToken) throws Exception {
        JSONObject account = accounts.get(gameId);
        if (account == null || refreshToken == null || !refreshToken.equals(account.optString("refresh_token"))) {
            return refusal("invalid refresh token");
        }
        return issueTokens(gameId, account);
    }

    private synchronized JSONObject logout(String gameId, String gameToken) throws Exception {
        JSONObject account = signedIn(gameId, gameToken);
        if (account == null) {
            return refusal("not signed in");
        }
        account.remove("game_token");
        account.remove("token_sign");
        account.remove("refresh_token");
        return new JSONObject().put("result", 1);
    }

    private synchronized JSONObject bind(String appId, String code, String gameId, String gameToken) throws Exception {
        if (signedIn(gameId, gameToken) == null) {
            return refusal("not signed in");
        }
        if (code == null || appId == null || !appId.equals(codes.remove(code))) {
            return refusal("invalid code");
        }
        gameIds.put(appId + "\nkwai user", gameId);
        return new JSONObject().put("result", 1);
    }

    /** The permission query (code null) or its grant by an auth code, for anchors or watchers. */
    private synchronized JSONObject live(String appId, String code, String gameId, String gameToken, String anchor)
            throws Exception {
        JSONObject account = signedIn(gameId, gameToken);
        if (account == null) {
            return refusal("not signed in");
        }
        String kind = "true".equals(anchor) ? "live" : "watch_live";
        if (code != null) {
            if (appId == null || !appId.equals(codes.remove(code))) {
                return refusal("invalid code");
            }
            String roomId = kind + "-" + gameId;
            account.put(kind, new JSONObject().put(LoginService.RES_LIVE_TOKEN, UUID.randomUUID().toString().replace("-", ""))
                    .put(LoginService.RES_ROOM_ID, roomId).put(LoginService.RES_NICKNAME, account.getString("user_name"))
                    .put(LoginService.RES_COVER_URL, server.url() + "/live/" + roomId + "/cover.png")
                    .put(LoginService.RES_AVATAR_URL, server.url() + "/live/" + roomId + "/avatar.png")
                    .put(LoginService.RES_URL, server.url() + "/live/" + roomId));
        }
        JSONObject grant = account.optJSONObject(kind);
        if (grant == null) {
            return refusal("live permission not granted");
        }
        return new JSONObject(grant.toString()).put("result", 1);
    }

    private JSONObject issueTokens(String gameId, JSONObject account) throws Exception {
        String gameToken = UUID.randomUUID().toString().replace("-", "");
        String tokenSign = StubServer.hex("SHA-1", (gameId + gameToken).getBytes(StubServer.UTF8));
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        account.put("game_token", gameToken).put("token_sign", tokenSign).put("refresh_token", refreshToken);
        return new JSONObject().put("result", 1).put(LoginService.RES_GAME_TOKEN, gameToken)
                .put(LoginService.RES_TOKEN_SIGN, tokenSign).put(LoginService.RES_REFRESH_TOKEN, refreshToken);
    }

    private synchronized JSONObject signedIn(String gameId, String gameToken) {
        JSONObject account = accounts.get(gameId);
        return account != null && gameToken != null && gameToken.equals(account.optString("game_token")) ? account : null;
    }

    private static JSONObject refusal(String message) throws Exception {
        return new JSONObject().put("result", 0).put("error_msg", message);
    }

    /** What was issued for a game_id ({app_id, user_name, game_token, token_sign, refresh_token}), or null. */
    public synchronized JSONObject account(String gameId) {
        JSONObject account = accounts.get(gameId);
        try {
            return account == null ? null : new JSONObject(account.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

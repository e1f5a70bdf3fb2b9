/*
 * Stands in for the real-name identity service: GET /game/user_info (app_id, game_id, game_token),
 * which answers the real-name and adult status kept per game id (settable by the caller), and the
 * identification page, whose answer is the jsbridge://realName URL it navigates to once the user has
 * sent an identity; a test hands that URL to the page's WebViewClient.
 */
package stubs;

import android.net.Uri;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class IdentityService {

    // game id -> {certificated, adult}
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private int error;

    IdentityService(StubServer server) {
        server.route("GET", "/game/user_info", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                return StubServer.Reply.json(userInfo(request.param("game_id"), request.param("game_token")));
            }
        });
    }

    private synchronized JSONObject userInfo(String gameId, String gameToken) throws Exception {
        if (error != 0) {
            return new JSONObject().put("result", error).put("error_msg", "server error");
        }
        if (gameId == null || gameToken == null) {
            return new JSONObject().put("result", 0).put("error_msg", "game_id and game_token are required");
        }
        JSONObject user = users.get(gameId);
        return new JSONObject().put("result", 1)
                .put("certificated", user != null && user.getBoolean("certificated"))
                .put("adult", user != null && user.getBoolean("adult"));
    }

    /** Sets the status /game/user_info answers for a game id. */
    public synchronized void setUser(String gameId, boolean certificated, boolean adult) {
        try {
            users.put(gameId, new JSONObject().put("certificated", certificated).put("adult", adult));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A non-zero result code makes /game/user_info answer that code (a server error); 0 clears it. */
    public synchronized void setError(int result) {
        error = result;
    }

    /**
     * The page's answer to an identity sent for a game id: with an id number the user becomes
     * certified (adult as given) and the answer is status 1; without one it is status 0 with the
     * error as {"result", "error_msg"}.
     */
    public synchronized String identify(String gameId, String idNumber, boolean adult) {
        try {
            if (idNumber == null || idNumber.isEmpty()) {
                String err = new JSONObject().put("result", 0).put("error_msg", "id number is required").toString();
                return "jsbridge://realName?status=0&err=" + Uri.encode(err);
            }
            setUser(gameId, true, adult);
            return "jsbridge://realName?status=1&err=" + Uri.encode(new JSONObject().put("result", 1).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Tests LoginService's static calls against a JDK HttpServer started once per class on a free
 * loopback port. The code under test finds that server through the allin.server.url system
 * property. Each test stores in answers the JSON the server should return for a path, calls the
 * service, then checks two things: the request the handler kept in received for that path, read
 * back through sent(), and the parsed result. Both maps are static, so an answer set by one test
 * stays for later tests, and received keeps only the newest request to each path.
 */
package com.kwai.opensdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.kwai.opensdk.TestChannel;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.SharedPrefsUtil;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.LoginMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** LoginService against a local server that answers each path with what the test gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class LoginServiceTest {
    /**
     * Created and started in startServer, stopped in stopServer, so it is shared by every test in
     * the class.
     */
    private static HttpServer server;
    /**
     * Maps a request path to the response body. A path with no entry gets a 404 with no body,
     * which the bind case relies on to get null back.
     */
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Maps a request path to "METHOD payload" for the last request seen there. The handler writes
     * it from the server's own thread while the test thread reads it, hence the concurrent map.
     */
    private static final Map<String, String> received = new ConcurrentHashMap<>();
    private Context app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick any free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The one context at the root catches every path, so any LoginService endpoint reaches
        // this handler.
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read for every request, but for a GET the raw query is recorded instead.
            // That gives sent() the same form-encoded text to parse for both methods.
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            received.put(path, exchange.getRequestMethod() + " "
                    + ("GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery() : body));
            // Without an answer this is null, which the next line turns into a 404 with length -1,
            // meaning no body. With an answer it is a 200 whose length is the exact UTF-8 byte
            // count.
            byte[] answer = answers.containsKey(path) ? answers.get(path).getBytes("UTF-8") : null;
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            // Closing the body stream ends the exchange, and that is needed for the 404 as well,
            // even though nothing is written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (answer != null) {
                    out.write(answer);
                }
            }
        });
        server.start();
        // Set after start() so that getAddress() reports the port actually bound.
        System.setProperty("allin.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Cleared so that test classes run later in the same JVM don't send requests to this
        // stopped server.
        System.clearProperty("allin.server.url");
    }

    @Before
    public void start() {
        TestChannel.init();
        app = RuntimeEnvironment.getApplication();
    }

    /** "METHOD {field=value, ...}" of the last request to path. */
    private static String sent(String path) throws Exception {
        // The split at the first space separates the method from the payload; "POST
        // app_id=a&code=c1" gives "POST" and "app_id=a&code=c1".
        String[] request = received.get(path).split(" ", 2);
        // A TreeMap sorts the keys, so the result doesn't depend on the order the client wrote its
        // fields, and its toString gives the "{app_id=..., code=c1}" form the assertions compare.
        Map<String, String> fields = new TreeMap<>();
        for (String pair : request[1].split("&")) {
            String[] field = pair.split("=", 2);
            // Both name and value are URL-decoded, so the assertions compare plain text.
            fields.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
        }
        return request[0] + " " + fields;
    }

    private static String describe(GameToken token) {
        // Puts every field and flag of the token on one line, so a single assertEquals checks the
        // whole token.
        return token.getGameId() + " " + token.getGameToken() + " " + token.getTokenSign() + " tourist="
                + token.isTourist() + " standalone=" + token.isStandalone() + " refreshed=" + token.isLoginByRefreshToken();
    }

    @Test
    public void visitorLoginThenRefreshWithTheKeptRefreshToken() throws Exception {
        answers.put(LoginService.PATH_VISITOR_LOGIN, "{\"result\":1,\"game_id\":\"g1\",\"game_token\":\"t1\","
                + "\"token_sign\":\"s1\",\"refresh_token\":\"r1\"}");
        // The last argument false shows up in the request as standalone=false and in the token as
        // standalone=false.
        LoginMessage visitor = LoginService.loginStandAlone(app, TestChannel.APP_ID, false);
        assertEquals("POST {app_id=example_app_id, device_id=test-device, standalone=false}",
                sent(LoginService.PATH_VISITOR_LOGIN));
        assertEquals(1, visitor.getErrorCode());
        // The answer carries no tourist flag, yet the token reports tourist=true, so the visitor
        // login sets that flag itself.
        assertEquals("g1 t1 s1 tourist=true standalone=false refreshed=false", describe(visitor.getToken()));

        answers.put(LoginService.PATH_REFRESH_TOKEN, "{\"result\":1,\"game_token\":\"t2\",\"token_sign\":\"s2\","
                + "\"refresh_token\":\"r2\"}");
        // The refresh token is read from the preferences under "kwai". The next assertion shows
        // that r1, saved by the visitor login, is what gets sent.
        GameToken refreshed = LoginService.refreshToken(app, TestChannel.APP_ID, "g1",
                SharedPrefsUtil.getRefreshToken(app, "kwai"), true, false);
        assertEquals("POST {app_id=example_app_id, game_id=g1, refresh_token=r1}", sent(LoginService.PATH_REFRESH_TOKEN));
        // The refresh answer has no game id, so g1 comes from the argument; the tourist and
        // standalone flags follow the two booleans passed in, and refreshed=true marks the token
        // as coming from a refresh.
        assertEquals("g1 t2 s2 tourist=true standalone=false refreshed=true", describe(refreshed));
        // The new refresh token r2 has replaced r1 in the preferences.
        assertEquals("r2", SharedPrefsUtil.getRefreshToken(app, "kwai"));
    }

    @Test
    public void aRefusalGivesTheServiceCodeAndNoAnswerGivesNull() throws Exception {
        // A result other than 1 is a refusal: here 100, with an error_msg.
        answers.put(LoginService.PATH_CODE_LOGIN, "{\"result\":100,\"error_msg\":\"code expired\"}");
        LoginMessage login = LoginService.login(app, TestChannel.APP_ID, "c1", false, false);
        assertEquals("POST {app_id=example_app_id, code=c1}", sent(LoginService.PATH_CODE_LOGIN));
        // The service's own result code comes through unchanged as the error code, with error_msg
        // as the message and no token.
        assertEquals(100, login.getErrorCode());
        assertEquals("code expired", login.getErrorMsg());
        assertNull(login.getToken());

        // No answer is set for PATH_BIND, so the server returns a 404 and bind gives null. The
        // request still went out, as the next line checks.
        assertNull(LoginService.bind(app, TestChannel.APP_ID, "c2", "g1", "t1"));
        assertEquals("POST {app_id=example_app_id, code=c2, game_id=g1, game_token=t1}", sent(LoginService.PATH_BIND));
    }

    @Test
    public void queriesAreGetsCarryingTheAccount() throws Exception {
        answers.put(LoginService.PATH_LIVE_INFO, "{\"result\":1,\"token\":\"live-1\"}");
        LiveInfo live = LoginService.fetchLiveInfo(app, TestChannel.APP_ID, "g1", "t1", true);
        // Queries go out as GET, with the fields in the query string; is_anchor=true comes from
        // the last argument.
        assertEquals("GET {app_id=example_app_id, game_id=g1, game_token=t1, is_anchor=true}",
                sent(LoginService.PATH_LIVE_INFO));
        assertEquals(1, live.getCode());
        assertEquals("live-1", live.getToken());

        answers.put(LoginService.PATH_WELCOME, "{\"result\":1,\"user_name\":\"Alice\"}");
        // The welcome call returns the user_name field of the answer.
        assertEquals("Alice", LoginService.getWelcomeMessage(app, TestChannel.APP_ID, "g1", "t1"));
    }
}

/*
 * Stands in for the device-fingerprint server (/api/v1/dfp, JSON POST from NetworkRequester). It
 * issues "DFP" + 61 hex characters derived from the request as sent (SHA-256 of app_key, package and
 * the data field, which is kept as is and never decoded) and keeps every id it issued.
 */
package stubs;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FingerprintService {

    // issued dfp -> {app_key, package, first}
    private final Map<String, JSONObject> issued = new LinkedHashMap<String, JSONObject>();

    FingerprintService(StubServer server) {
        server.route("POST", "/api/v1/dfp", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                return StubServer.Reply.json(issue(request.json()));
            }
        });
    }

    private synchronized JSONObject issue(JSONObject body) throws Exception {
        String appKey = body.optString("app_key");
        String pkg = body.optString("package");
        String data = body.optString("data");
        if (appKey.isEmpty() || data.isEmpty()) {
            return new JSONObject().put("result", 0).put("error_msg", "app_key and data are required");
        }
        String dfp = "DFP" + StubServer.hex("SHA-256", (appKey + pkg + data).getBytes(StubServer.UTF8)).substring(0, 61);
        issued.put(dfp, new JSONObject().put("app_key", appKey).put("package", pkg).put("first", body.optBoolean("first")));
        return new JSONObject().put("result", 1).put("dfp", dfp);
    }

    /** Every dfp issued so far, each with the app_key, package and first flag it was issued for. */
    public synchronized Map<String, JSONObject> issued() {
        return new LinkedHashMap<String, JSONObject>(issued);
    }
}

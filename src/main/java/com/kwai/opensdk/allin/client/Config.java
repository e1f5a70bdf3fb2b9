/*
 * Static holder for a debug switch and one shared Agent that describes the current game user. The
 * first getAgent call that finds a non-empty user id sends a single allin_sdk_game_detail report.
 * That report includes the server and zone ids when they are set.
 */
package com.kwai.opensdk.allin.client;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.log.SDKReport;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private static boolean reported = false;
    private static boolean debugEnabled = false;
    private static Agent agent = new Agent();

    /**
     * Returns the flag from setDebugEnabled; it stays false until that setter is given true.
     */
    public static boolean isReady() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }


    public static Agent getAgent() {
        // The reported flag makes the event fire once per process. Calls made while userId is
        // empty return the agent without reporting, and calls after the report skip it.
        if (null != agent && !TextUtils.isEmpty(agent.getUserId()) && !reported) {
            reported = true;
            Map<String, String> params = new HashMap<String, String>();
            // Empty ids are left out of the map rather than sent as empty strings; for example
            // serverId "s1" with zoneId "" yields only game_server_id.
            if (!TextUtils.isEmpty(agent.getServerId())) {
                params.put("game_server_id", agent.getServerId());
            }
            if (!TextUtils.isEmpty(agent.getZoneId())) {
                params.put("game_zone_id", agent.getZoneId());
            }
            SDKReport.reportEvent("allin_sdk_game_detail", params);
        }
        return agent;
    }

    /**
     * Subclasses decide through isValid whether these public fields form a usable position.
     */
    public abstract static class Position {
        public String country;
        public String province;
        public String city;
        public String district;
        public String address;
        public String postcode;
        public double longitude;
        public double latitude;

        public abstract boolean isValid();
    }

    /**
     * Strings default to empty, so the getters return "" rather than null unless a caller assigns
     * null; extras and position start as null.
     */
    public static class Agent {
        public String appId = "";
        public String userId = "";
        public String channelId = "";
        public String packageName = "";
        public String roleId = "";
        public String serverId = "";
        public String zoneId = "";
        public String gameExtension = "";
        public Map<String, String> extras = null;
        public Position position = null;

        public String getAppId() {
            return appId;
        }

        public String getUserId() {
            return userId;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getServerId() {
            return serverId;
        }

        public String getZoneId() {
            return zoneId;
        }

        public Map<String, String> getExtras() {
            return extras;
        }

        public Position getPosition() {
            return position;
        }
    }
}

/*
 * Process-wide singleton that estimates server time from the device clocks. initServerTime records
 * the first server time seen in the process, anchors it to SystemClock.elapsedRealtime and saves
 * it as JSON in shared preferences. loadCachedTime reads that JSON back as a fallback.
 * getServerTime prefers the session value, then the cached one if it still agrees with the wall
 * clock, and otherwise returns 0 or the local time.
 */
package com.kwai.opensdk.common;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;

import org.json.JSONObject;

public class ServerTimeManager {

    private static ServerTimeManager sInstance = new ServerTimeManager();
    private ServerTime cachedServerTime;
    private ServerTime sessionServerTime;

    private ServerTimeManager() {

    }

    public static ServerTimeManager getInstance() {
        return sInstance;
    }

    public long getServerTime(boolean returnZeroWhenNotValid) {
        if (sessionServerTime != null) {
            return sessionServerTime.currentServerTime();
        }

        // The cached time is only trusted while its offset to the local clock has drifted less than two minutes.
        if (cachedServerTime != null &&
                Math.abs(cachedServerTime.getServerAndLocalInterval() -
                        (cachedServerTime.currentServerTime() - System.currentTimeMillis())) < 2 * 60 * 1000) {
            // Worked case: with a cached interval of 3000 ms, the check passes while
            // currentServerTime() minus the wall clock lies strictly between -117000 and 123000
            // ms.
            return cachedServerTime.currentServerTime();
        }

        // Zero lets callers see that neither estimate is usable; otherwise the unadjusted wall
        // clock stands in.
        if (returnZeroWhenNotValid) {
            return 0;
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * An empty or missing preference leaves cachedServerTime as it was, which is null on first
     * use.
     */
    public void loadCachedTime(Context context) {
        String json = SharedPrefsUtil.getServerTime(context);
        if (!TextUtils.isEmpty(json)) {
            cachedServerTime = new ServerTime();
            cachedServerTime.fromJson(json);
            LogUtil.info("LocalServerTimeManager init", cachedServerTime.toJson());
        }
    }

    public void initServerTime(Context context, long serverTime) {
        // Only the first call in a process takes effect, so later server times are ignored; that
        // first value overwrites whatever the preferences held.
        if (sessionServerTime == null) {
            sessionServerTime = new ServerTime(serverTime, SystemClock.elapsedRealtime(), System.currentTimeMillis());
            SharedPrefsUtil.saveServerTime(context, sessionServerTime.toJson());
            LogUtil.info("LocalServerTimeManager initServerTime", sessionServerTime.toJson());
        }
    }

    /**
     * Server time paired with the elapsedRealtime at which it was captured, plus the
     * server-minus-wall-clock offset at that moment.
     */
    static class ServerTime {

        private long serverTime;
        private long elapsedRealtime;

        private long serverAndLocalInterval;

        public ServerTime() {
        }

        public ServerTime(long serverTime, long elapsedRealtime, long localTime) {
            this.serverTime = serverTime;
            this.elapsedRealtime = elapsedRealtime;
            this.serverAndLocalInterval = serverTime - localTime;
        }

        public long getServerTime() {
            return serverTime;
        }

        public long getElapsedRealtime() {
            return elapsedRealtime;
        }

        public long getServerAndLocalInterval() {
            return serverAndLocalInterval;
        }

        public long currentServerTime() {
            // Advances the captured server time by the monotonic time since capture: 1,000,000
            // captured at elapsedRealtime 500 and read at 10,500 gives 1,010,000.
            return getServerTime() + (SystemClock.elapsedRealtime() - getElapsedRealtime());
        }

        /**
         * Returns an empty string if building the JSON throws.
         */
        public String toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("serverTime", serverTime);
                json.put("elapsedRealtimeNanos", elapsedRealtime);
                json.put("serverAndLocalTimeInterval", serverAndLocalInterval);
                return json.toString();
            } catch (Exception e) {
                return "";
            }
        }


        /**
         * Keys absent from the JSON read as 0 through optLong; malformed JSON throws before any
         * field is assigned, so all three keep their previous values.
         */
        public void fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return;
            }
            try {
                JSONObject jObj = new JSONObject(json);
                this.serverTime = jObj.optLong("serverTime");
                this.elapsedRealtime = jObj.optLong("elapsedRealtimeNanos");
                this.serverAndLocalInterval = jObj.optLong("serverAndLocalTimeInterval");
            } catch (Exception e) {

            }
        }
    }


}

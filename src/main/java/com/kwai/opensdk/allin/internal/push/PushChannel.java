/*
 * Gives each push channel a name and a numeric id. registerPush uses channelId as the JSON key for
 * each token; ids 4 and 6 are skipped, and UNKNOWN is -1.
 */
package com.kwai.opensdk.allin.internal.push;

public enum PushChannel {
    UNKNOWN("unknown", -1),

    GETUI("getui", 0),
    XIAOMI("xiaomi", 1),
    HUAWEI("huawei", 2),
    MEIZU("meizu", 3),
    JPUSH("jiguang", 5),
    XINGE("XG", 7),
    OPPO("oppo", 8),
    ;

    public final String channelName;
    public final int channelId;

    PushChannel(String channelName, int channelId) {
        this.channelName = channelName;
        this.channelId = channelId;
    }
}

/*
 * Groups plain stat types: a StatPackage wraps one event, either a device snapshot or one
 * request's timing and sizes. They have public mutable fields and no logic; numeric fields start
 * at 0 and objects at null.
 */
package com.client.log.proto.stat.event;

/**
 * Client-log stat messages, as plain data classes with the fields the SDK sets.
 */
public final class ClientStat {

    /**
     * Private, so ClientStat only acts as a namespace.
     */
    private ClientStat() {
    }

    /**
     * One upload unit; carries one event.
     */
    public static final class StatPackage {
        /**
         * In each package one of the two event fields is set and the other stays null.
         */
        public DeviceStatEvent deviceStatEvent;
        public RequestCostEvent requestCostEvent;
    }

    /**
     * A device snapshot. Memory and storage sizes are in MiB, ratios in percent.
     */
    public static final class DeviceStatEvent {
        public String osVersion;
        public String deviceModel;
        public int screenDpi;
        public int screenWidth;
        public int screenHeight;
        public int batteryLevel;
        /** tenths of a degree Celsius */
        public int batteryTemperature;
        public boolean charging;
        public String clearedId;
        public String clearedSecondaryId;
        public String deviceExtra;
        /**
         * In MiB while SystemStats reads bytes, so 4,294,967,296 bytes of memory becomes 4096
         * here.
         */
        public int totalMemory;
        public String cpuInfo;
        public double ramRatio;
        public float cpuUsage;
        public float volume;
        public float brightness;
        public boolean wiredHeadsetOn;
        public int totalStorage;
        public int availableStorage;
        public int appStorageSize;
        public String imsi;
        public String deviceId;
        public String[] deviceIds;
        public NotificationStatus notificationStatus;
        /**
         * One entry per permission; a null array means no statuses were set.
         */
        public PermissionStatus[] permissionStatuses;
    }

    /**
     * 0: unknown, 2: disabled, 3: enabled.
     */
    public static final class NotificationStatus {
        public int status;
    }

    /**
     * name such as "camera"; status 2: denied, 3: granted.
     */
    public static final class PermissionStatus {
        public String name;
        public int status;
    }

    /**
     * One HTTP request's timing and sizes; times are elapsed-realtime milliseconds.
     */
    public static final class RequestCostEvent {
        public String url;
        public String host;
        /** 0 when the request failed without a response */
        public int httpCode;
        public String errorDomain;
        public int errorCode;
        public boolean keepAlive;
        /**
         * The start fields are elapsed-realtime timestamps; the cost fields beside them are
         * durations in milliseconds.
         */
        public long dnsStart;
        public long dnsCost;
        public long connectStart;
        public long connectCost;
        public long requestStart;
        public long requestCost;
        public long requestSize;
        public long responseStart;
        public long responseCost;
        public long responseSize;
        public long waitingResponseCost;
        public long totalCost;
        public boolean proxyUsed;
        /** the sampling ratio the event was kept at; 1 for failures */
        public float sampleRatio;
        /** the X-REQUESTID request header */
        public String requestId;
        /** the X-KSLOGID request header */
        public String logId;
        /** the stack trace of a failure */
        public String errorMessage;
    }
}

/*
 * Holds one report item that two builders construct: CustomBuilder makes a CUSTOM item, and
 * TaskBuilder makes a TASK item filled through chained setters. Builders write straight into one
 * private instance, and build returns that same object, so setters called after build still change
 * it. getReportName gives the type's enum name. getReportContent serialises the fields that belong
 * to that type into a JSON string.
 */
package com.kwai.opensdk.allin.client.model;

import android.os.Bundle;

import com.kwai.opensdk.allin.client.enums.LogType;
import com.kwai.opensdk.allin.client.face.IReportData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report item: a task (action with params and status) or a custom tag with its content.
 * The name is the log type; the content is the item as JSON.
 */
public class LogData implements IReportData {
    /**
     * Fixed when the builder creates the instance and decides which fields getReportContent
     * writes.
     */
    private LogType type;
    private String tag;
    private String content;
    private String action;
    private Bundle params;
    private boolean realTime;
    private String sessionId;
    private int status;
    private int operationType;
    private int taskType;
    private String detail;

    /**
     * Private, so the builders are the only way to get an instance.
     */
    private LogData(LogType type) {
        this.type = type;
    }

    public static CustomBuilder newCustomBuilder(String tag, String content) {
        return new CustomBuilder(tag, content);
    }

    public static TaskBuilder newTaskBuilder() {
        return new TaskBuilder();
    }

    public Bundle getParams() {
        return params;
    }

    @Override
    public String getReportName() {
        // Gives "CUSTOM" or "TASK".
        return type.name();
    }

    @Override
    public String getReportContent() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so newCustomBuilder("level", "5") gives
            // {"tag":"level","content":"5"}, and a null tag leaves no tag key.
            if (type == LogType.CUSTOM) {
                json.put("tag", tag);
                json.put("content", content);
            } else {
                json.put("action", action);
                JSONObject paramsJson = new JSONObject();
                if (params != null) {
                    // Every value is written as text through String.valueOf: an int 3 becomes "3"
                    // and a null value becomes "null".
                    for (String key : params.keySet()) {
                        paramsJson.put(key, String.valueOf(params.get(key)));
                    }
                }
                // Always present, as {} when no Bundle was set.
                json.put("params", paramsJson);
                json.put("realTime", realTime);
                json.put("sessionId", sessionId);
                json.put("status", status);
                json.put("operationType", operationType);
                // The task type goes under "type", not the enum name.
                json.put("type", taskType);
                json.put("detail", detail);
            }
        } catch (JSONException e) {
            // On failure, what was put so far is still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    public static class CustomBuilder {
        /**
         * Only tag and content are set; the task fields stay at their defaults and are never
         * serialised for this type.
         */
        private final LogData data = new LogData(LogType.CUSTOM);

        private CustomBuilder(String tag, String content) {
            data.tag = tag;
            data.content = content;
        }

        public LogData build() {
            return data;
        }
    }

    public static class TaskBuilder {
        /**
         * Any setter left uncalled stays at its default: null strings and Bundle, 0 ints, false
         * realTime.
         */
        private final LogData data = new LogData(LogType.TASK);

        public TaskBuilder setAction(String action) {
            data.action = action;
            return this;
        }

        public TaskBuilder setParams(Bundle params) {
            data.params = params;
            return this;
        }

        public TaskBuilder setRealTime(boolean realTime) {
            data.realTime = realTime;
            return this;
        }

        public TaskBuilder setSessionId(String sessionId) {
            data.sessionId = sessionId;
            return this;
        }

        public TaskBuilder setStatus(int status) {
            data.status = status;
            return this;
        }

        public TaskBuilder setOperationType(int operationType) {
            data.operationType = operationType;
            return this;
        }

        public TaskBuilder setType(int type) {
            data.taskType = type;
            return this;
        }

        public TaskBuilder setDetail(String detail) {
            data.detail = detail;
            return this;
        }

        /**
         * Returns the builder's one instance, so calling build twice gives the same object.
         */
        public LogData build() {
            return data;
        }
    }
}

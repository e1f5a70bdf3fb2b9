/*
 * Holds a play-time total together with the day it belongs to, kept as a yyyyMMdd string from
 * server time, and converts both to and from JSON under the keys date and play_time. isToday
 * compares the string with the current server day and refreshDate stamps the record with it, so a
 * stored total counts only on its own day.
 */
package com.kwai.opensdk.certification.antiaddiction.a;

import android.text.TextUtils;

import com.kwai.opensdk.common.ServerTimeManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PlayTimeRecord {
    private String date;    // 播放时间的日期
    private long playTime;  // 播放的时间

    public PlayTimeRecord() {
    }

    /**
     * A null object leaves date null and playTime 0, missing keys give an empty date and 0, and
     * either empty date makes isToday return false.
     */
    public PlayTimeRecord(JSONObject json) {
        if (json != null) {
            date = json.optString("date");
            playTime = json.optLong("play_time");
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("date", date);
            json.put("play_time", playTime);
            return json;
        } catch (Throwable e) {
            return null;
        }
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public long getPlayTime() {
        return this.playTime;
    }


    public boolean isToday() {
        if (TextUtils.isEmpty(date)) {
            return false;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String theDate = format.format(new Date(ServerTimeManager.getInstance().getServerTime(false)));
        if (theDate.equals(date)) {
            return true;
        }

        return false;
    }

    public void refreshDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        this.date = format.format(new Date(ServerTimeManager.getInstance().getServerTime(false)));
    }
}

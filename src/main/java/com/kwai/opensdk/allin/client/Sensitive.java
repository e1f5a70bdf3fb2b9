/*
 * Turns a JSON sensitive-word response into a SensitiveResult. A non-empty matchResults array
 * yields one Word per entry and index 0. Other inputs return early or are handled by the branches
 * noted below.
 */
package com.kwai.opensdk.allin.client;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.model.SensitiveResult;
import com.kwai.opensdk.allin.client.model.Word;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Sensitive {
    public static Sensitive instance;

    public static SensitiveResult parse(String json) {
        SensitiveResult sensitiveResult = new SensitiveResult();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray sensitiveArray = jsonObject.optJSONArray("matchResults");
                // A missing or empty matchResults array falls through to the final return, leaving
                // words and index at SensitiveResult's defaults.
                if (null != sensitiveArray && sensitiveArray.length() > 0) {
                    sensitiveResult.words = new Word[sensitiveArray.length()];
                    for (int i = 0; i < sensitiveArray.length(); i++) {
                        // A non-object entry makes this cast throw; the catch then replaces any
                        // partial words with an empty array, keeps the raw json in text and leaves
                        // index unset.
                        JSONObject object = (JSONObject) sensitiveArray.get(i);
                        sensitiveResult.words[i] = new Word();
                        sensitiveResult.words[i].text = object.optString("matchedText");
                        // Missing keys give "" from optString and 0 from optInt; for example
                        // {"matchResults":[{"matchedText":"x","position":3,"length":1}]} gives one
                        // word "x" at 3, length 1, action "".
                        sensitiveResult.words[i].startIndex = object.optInt("position");
                        sensitiveResult.words[i].length = object.optInt("length");
                        sensitiveResult.words[i].action = object.optString("action");
                    }
                    sensitiveResult.index = 0;
                    return sensitiveResult;
                }
            } catch (Exception e) {
                sensitiveResult.text = json;
                sensitiveResult.words = new Word[0];
            }
        } else {
            // Null or empty input is marked with index 1000 and an empty word array.
            sensitiveResult.index = 1000;
            sensitiveResult.words = new Word[0];
        }
        return sensitiveResult;
    }
}

/*
 * Carries one push message as public and protected fields and is Serializable so it can be passed
 * whole. toString prints every field except title and body under m-prefixed labels. badgeCount
 * starts at -1 rather than the int default of 0, and payloadJson starts as an empty string instead
 * of null.
 */
package com.kwai.opensdk.allin.internal.push;

import java.io.Serializable;

public class PushMessageData implements Serializable {

    public String payloadJson = "";

    protected Content content;
    public String pushId;
    public boolean payloadToPushChannel;

    public String id;
    public String uri;

    protected String title;
    protected String body;
    public String sound;

    public String serverKey;
    public String pushInfo;
    public int badgeCount = -1;

    @Override
    public String toString() {
        return "PushMessageData{" +
                "mPayloadJson='" + payloadJson + '\'' +
                ", mPushId='" + pushId + '\'' +
                ", mPushContent=" + content +
                ", mPayloadToPushChannel=" + payloadToPushChannel +
                ", mId='" + id + '\'' +
                ", mUri='" + uri + '\'' +
                ", mTitle='" + title + '\'' +
                ", mBody='" + body + '\'' +
                ", mSound='" + sound + '\'' +
                ", mServerKey='" + serverKey + '\'' +
                ", mPushInfo='" + pushInfo + '\'' +
                ", mBadgeCount=" + badgeCount +
                '}';
    }

    /**
     * Must itself be Serializable: a non-null content field that was not serializable would make
     * serializing the enclosing message throw.
     */
    public static class Content implements Serializable {

    }
}

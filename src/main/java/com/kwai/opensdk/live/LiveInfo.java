/*
 * Holds the result of a live permission request: a code (callers treat 1 as granted), a message,
 * the granted token and details of the room and the streamer. Only code, message and token can be
 * read back; room, names and URLs have setters only.
 */
package com.kwai.opensdk.live;

/**
 * 直播信息
 *
 */
public class LiveInfo {


    /**
     * LiveActivity shows this text in the failure dialog when it is not empty; after an H5 login
     * without an auth code, it holds the returned state.
     */
    private String message;
    /**
     * 返回码
     */
    private int code;
    /**
     * 申请到的 token
     */
    private String token;
    /**
     * 房间号
     */
    private String roomId;

    /**
     * 直播间主播名
     */
    private String nickname;

    /**
     * 直播间封面图的 URL 地址
     */
    private String coverUrl;

    /**
     * 主播头像图片的 URL 地址
     */
    private String avatarUrl;

    /**
     * 直播间的 URL 地址
     */
    private String url;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getMessage() {
        return message;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

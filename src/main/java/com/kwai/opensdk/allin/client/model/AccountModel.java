/*
 * A mutable bean holding four string properties for the logged-in account: uid, token, nick name
 * and avatar. Setters do no checks, and each property stays null until it is set.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * The logged-in account handed to AllInUserListener.
 */
public class AccountModel {
    private String uid;
    private String token;
    private String nickName;
    private String avatar;

    /**
     * Returned as stored, null included.
     */
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}

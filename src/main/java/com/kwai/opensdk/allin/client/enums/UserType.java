package com.kwai.opensdk.allin.client.enums;

/**
 * Only wraps the nested Login enum of login ways and has no members of its own.
 */
public class UserType {

    /**
     * The way to log in, for AllInSDKClient.login. STAND_ALONE logs in without the switch-account
     * entry.
     */
    public enum Login {
        VISITOR,
        PHONE,
        CHANNEL,
        STAND_ALONE
    }
}

/*
 * Lists three login states in ordinal order: not logged in, logging in, and logged in.
 */
package com.kwai.opensdk.allin.client.enums;

public enum LoginStatusType {
    NONE_LOGIN,
    LOGINING,
    LOGIN_SUCCESSED
}

/*
 * Plain holder for a response's code, message, detail and payload.
 */
package com.kwai.opensdk.allin.internal.manager;

public class ResponseData {
    public int code;
    public String message;
    public String detail;
    public Object data;
}

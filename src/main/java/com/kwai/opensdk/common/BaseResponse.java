/*
 * Abstract base for responses that carry an error code, an error message and a command name, which
 * callers set through the setters or read together from a Bundle through fromBundle.
 */
package com.kwai.opensdk.common;

import android.os.Bundle;

public abstract class BaseResponse {
    private int errorCode;

    private String errorMsg;
    private String command;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Missing keys leave errorCode at 0 and the two strings null, because those are the Bundle
     * getters' defaults.
     */
    public void fromBundle(Bundle data) {
        errorCode = data.getInt("kwai_response_error_code");
        errorMsg = data.getString("kwai_response_error_msg");
        command = data.getString("kwai_command");
    }


    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}

package com.velraria.fingerprint.common.service.network;

/**
 * The callback of a DFP network request.
 */
public interface RequestCallback {

    /**
     * @param silent true to keep the result from the user callback
     */
    void setSilent(boolean silent);

    /**
     * @param dfp the dfp value the server answered
     */
    void onSuccess(String dfp);

    /**
     * @param code   the error code
     * @param result the error message
     */
    void onFailure(int code, String result);
}

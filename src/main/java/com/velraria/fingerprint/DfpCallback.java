package com.velraria.fingerprint;

/**
 * The callback for DFP get operation.
 */
public interface DfpCallback {

    /**
     * callback method when device id get
     * successfully.
     *
     * @param dfp the valid dfp value
     */
    void onSuccess(String dfp);

    /**
     * @param code      the error code
     * @param failedMsg the error message
     */
    void onFailure(int code, String failedMsg);


}

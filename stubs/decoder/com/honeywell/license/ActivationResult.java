/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.license;

public enum ActivationResult {
    SUCCESS,
    FAILED_UNKNOWN,
    FAILED_NOT_CREATED,
    FAILED_INSUFFICIENT_MEMORY,
    FAILED_ALREADY_CREATED,
    FAILED_FOLDER_PATH_ERROR,
    FAILED_DEVICEID_ERROR,
    FAILED_DEVICETYPE_ERROR,
    FAILED_CUSTOMERID_ERROR,
    FAILED_DEACTIVATION_NOT_ALLOWED,
    FAILED_CURL_FAILURE,
    FAILED_FLEXERA_FAILURE,
    FAILED_INVALID_KEY,
    FAILED_CLOCK_WINDBACK_DETECTED,
    FAILED_NO_LICENSE_AVAILABLE,
    FAILED_FLEXERA_COM,
    FAILED_FLEXERA_NO_RESPONSE,
    FAILED_NOT_ACTIVATED;

    public int getValue() {
        return ordinal();
    }
}

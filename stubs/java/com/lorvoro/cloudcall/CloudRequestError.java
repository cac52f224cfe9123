/*
 * Stand-in for the cloud-call library's CloudRequestError: a failed cloud call, with the transport
 * status code and the cloud's error code (null when the failure was not a server error).
 */
package com.lorvoro.cloudcall;

public class CloudRequestError {

    private final int mStatusCode;
    private final String mCloudErrorCode;

    CloudRequestError(int statusCode, String cloudErrorCode) {
        mStatusCode = statusCode;
        mCloudErrorCode = cloudErrorCode;
    }

    public String getCloudErrorCodeOrNull() {
        return mCloudErrorCode;
    }

    @Override
    public String toString() {
        return "CloudRequestError{status=" + mStatusCode + ", cloud=" + mCloudErrorCode + "}";
    }
}

/*
 * Stand-in for the cloud service client library's BnCloudRequestStatus: the outcome of one executed
 * request (transport level; server errors travel in the error buffer).
 */
package com.bn.cloud;

public class BnCloudRequestStatus {

    private final long mRequestId;
    private final boolean mOk;
    private final int mErrorCode;

    BnCloudRequestStatus(long requestId, boolean ok, int errorCode) {
        mRequestId = requestId;
        mOk = ok;
        mErrorCode = errorCode;
    }

    public long requestId() {
        return mRequestId;
    }

    public boolean isOk() {
        return mOk;
    }

    public int errorCode() {
        return mErrorCode;
    }
}

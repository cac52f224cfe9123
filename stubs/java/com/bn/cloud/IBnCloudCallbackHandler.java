/*
 * Stand-in for the cloud service client library's byte-array callback. errorBuf, when not null,
 * holds a serialized GpbCommons.Error; otherwise responseBuf holds the serialized response.
 */
package com.bn.cloud;

public interface IBnCloudCallbackHandler {

    void handle(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf);
}

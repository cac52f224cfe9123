/*
 * Stand-in for the cloud service client library's stream callback: like IBnCloudCallbackHandler,
 * with the response as a stream.
 */
package com.bn.cloud;

import java.io.InputStream;

public interface IBnCloudStreamCallbackHandler {

    void handle(BnCloudRequestStatus status, InputStream responseStream, byte[] errorBuf);
}

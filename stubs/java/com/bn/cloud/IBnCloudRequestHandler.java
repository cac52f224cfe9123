/*
 * Stand-in for the cloud service client library's per-client handle on the cloud request service.
 */
package com.bn.cloud;

public interface IBnCloudRequestHandler {

    /** Receives the handler asked for with BnCloudRequestManager.getRequestHandler. */
    interface IUser {
        void bnCloudRequestHandlerReady(IBnCloudRequestHandler handler);

        void bnCloudRequestHandlerFailure();
    }

    long execute(BnCloudRequest request, IBnCloudCallbackHandler callback)
            throws ServiceUnavailableException;

    long execute(BnCloudRequest request, IBnCloudStreamCallbackHandler callback)
            throws ServiceUnavailableException;

    void cancel(long requestId) throws ServiceUnavailableException;

    void shutdown();
}

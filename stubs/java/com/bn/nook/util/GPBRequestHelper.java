/*
 * Stand-in for the device platform library's GPBRequestHelper: one process-wide handler on the
 * cloud request service for stream-callback GPB requests.
 */
package com.bn.nook.util;

import android.content.Context;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.IBnCloudStreamCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GPBRequestHelper {

    private final CountDownLatch mBound = new CountDownLatch(1);
    private volatile IBnCloudRequestHandler mHandler;

    public GPBRequestHelper(Context context) {
        try {
            BnCloudRequestManager.getRequestHandler(context, new IBnCloudRequestHandler.IUser() {
                @Override
                public void bnCloudRequestHandlerReady(IBnCloudRequestHandler handler) {
                    mHandler = handler;
                    mBound.countDown();
                }

                @Override
                public void bnCloudRequestHandlerFailure() {
                    mBound.countDown();
                }
            });
        } catch (ServiceUnavailableException e) {
            mBound.countDown();
        }
    }

    /** Waits up to 10 s for the service binding, then executes the request. */
    public long submit(BnCloudRequest request, IBnCloudStreamCallbackHandler callback)
            throws ServiceUnavailableException {
        boolean bound;
        try {
            bound = mBound.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            bound = false;
        }
        if (!bound || mHandler == null) {
            throw new ServiceUnavailableException("cloud request service not bound");
        }
        return mHandler.execute(request, callback);
    }

    public void cancel(long requestId) {
        try {
            if (mHandler != null) {
                mHandler.cancel(requestId);
            }
        } catch (ServiceUnavailableException e) {
            // nothing pending to drop
        }
    }

    public void shutdown() {
        if (mHandler != null) {
            mHandler.shutdown();
        }
    }
}

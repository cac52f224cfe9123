/*
 * Stand-in for the cloud service client library's BnCloudRequestManager: binds the cloud request
 * service (here the stand-in cloud) and hands the caller a handler asynchronously.
 */
package com.bn.cloud;

import android.content.Context;

public class BnCloudRequestManager {

    public static void getRequestHandler(Context context, final IBnCloudRequestHandler.IUser user)
            throws ServiceUnavailableException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                user.bnCloudRequestHandlerReady(new StandInCloudHandler());
            }
        }, "cloud service binding").start();
    }
}

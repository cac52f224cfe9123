/*
 * Stand-in for the cloud-call library's CloudRequestExecutor: builds the request on the main
 * thread, executes it through the handler, parses the response on the callback thread and
 * delivers the result or the error on the main thread.
 */
package com.lorvoro.cloudcall;

import android.os.Handler;
import android.os.Looper;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;

import java.io.IOException;

public abstract class CloudRequestExecutor<T> {

    private final IBnCloudRequestHandler mHandler;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public CloudRequestExecutor(IBnCloudRequestHandler handler) {
        mHandler = handler;
    }

    protected abstract BnCloudRequest main_createRequest();

    protected abstract T binder_parseResponse(byte[] response) throws IOException;

    protected abstract void main_processResponse(T response);

    protected abstract void main_processError(CloudRequestError error);

    public void execute() {
        onMain(() -> {
            try {
                if (mHandler == null) {
                    throw new ServiceUnavailableException("no cloud request handler");
                }
                mHandler.execute(main_createRequest(), new IBnCloudCallbackHandler() {
                    @Override
                    public void handle(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf) {
                        onCallback(status, responseBuf, errorBuf);
                    }
                });
            } catch (ServiceUnavailableException e) {
                main_processError(new CloudRequestError(-1, null));
            }
        });
    }

    private void onCallback(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf) {
        CloudRequestError error = null;
        T result = null;
        try {
            if (!status.isOk()) {
                error = new CloudRequestError(status.errorCode(), null);
            } else if (errorBuf != null) {
                error = new CloudRequestError(status.errorCode(), GpbCommons.Error.parseFrom(errorBuf).getErrorCode());
            } else {
                result = binder_parseResponse(responseBuf);
            }
        } catch (IOException e) {
            error = new CloudRequestError(status.errorCode(), null);
        }
        final CloudRequestError e = error;
        final T r = result;
        onMain(() -> {
            if (e != null) {
                main_processError(e);
            } else {
                main_processResponse(r);
            }
        });
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMain.post(r);
        }
    }
}

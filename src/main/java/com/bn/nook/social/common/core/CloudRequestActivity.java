package com.bn.nook.social.common.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.nook.social.common.R;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Oauth;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Gets a cloud request handler at creation and runs one request at a time behind a modal progress
 * dialog, with a timeout that cancels it.
 */
public class CloudRequestActivity extends SocialActivity {
    private static final String TAG = CloudRequestActivity.class.getSimpleName();
    
    public static final long DEFAULT_REQUEST_TIMEOUT = 60;
    
    private static final int DEFAULT_PROGRESS_MESSAGE = R.string.posting_wait;

    /**
     * If no response arrives within this many milliseconds of execute, DialogDismisser cancels the
     * request and shows an error dialog.
     */
    private static final int CONNECTION_TIMEOUT_DELAY = 10000; // 10 secs.
      
    private static final int BNCLOUD_REQUEST_HANDLER_READY = 1;
    private static final int OBTAIN_BNCLOUD_REQUEST_HANDLER = 2;
    /**
     * Set from System.nanoTime in onCreate; used only to log how long getting the handler took.
     */
    private long mStartTime;

    private ProgressDialog mProgressDialog;
    private DialogDismisser mDialogDismisser;
    private CloudRequestHandler mRequestHandler;
    private int mProgressMessageId = DEFAULT_PROGRESS_MESSAGE;

    private IBnCloudRequestHandler m_cloudRequestHandler;

    /**
     * This is communication from an async thread obtaining BnCloudRequestHandler back to the UI thread.
     */
    private Handler m_handler = new Handler() {

        // Every message runs inside the catch, so an exception from a subclass's
        // onCloudRequestHandlerReady is logged instead of escaping the looper.
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {

                case BNCLOUD_REQUEST_HANDLER_READY:     
                    // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 250,000,000 ns logs
                    // 250.
                    Log.i(TAG, "Acquired cloud request handler in (ms) ="
                            + ((System.nanoTime() - mStartTime) / 1000000));
                    onCloudRequestHandlerReady();
                    break;
                
                case OBTAIN_BNCLOUD_REQUEST_HANDLER:
                    obtainBnCloudRequestHandler();
                    break;
                    
                default:
                    super.handleMessage(msg);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Unexpected", t);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStartTime = System.nanoTime(); 
        // Posted rather than called, so fetching the handler starts only after onCreate, including
        // a subclass's own onCreate, has returned.
        m_handler.sendEmptyMessage(OBTAIN_BNCLOUD_REQUEST_HANDLER);
    }
    
    @Override
    public void onDestroy() {
        shutdown();
        
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
    
    private void shutdown() {
        if( m_cloudRequestHandler != null ) {
            m_cloudRequestHandler.shutdown();
            m_cloudRequestHandler = null;
        }
    }

    /**
     * Executes a cloud request. Calls onCloudRequestResponse of the handler on a request success.
     * On request error it shows an error and calls onCloudRequestResponseError of the handler to
     * give implementing subclasses a chance to handle the error accordingly.
     *
     * @param cloudRequestHandler
     *            the CloudRequestHandler to use for creating and executing the request.
     * @return true if the request was started, false otherwise
     */
    protected boolean performRequest(CloudRequestHandler cloudRequestHandler) {
        // With no connection no dialog is shown and mRequestHandler is left as it was; the caller
        // gets false.
        if (!SocialUtil.isConnected(this)) {
            // there is no connection established, show the WI-FI dialog!
            startActivity(new Intent("com.android.settings.WIFI_DIALOG"));
            return false;
        }
        
        Log.i(TAG, "Execute operation!!");

        SocialUtil.hideKeyboard(this);

        // A showing progress dialog means a request is in flight, so a second one is refused.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Log.i(TAG, "Cancel operation only one request supported!!");
            return false;
        }

        // The handler must be set first: prepareCloudRequest and createCloudRequest are both
        // called on mRequestHandler.
        setCloudRequestHandler(cloudRequestHandler);
        mRequestHandler.prepareCloudRequest();
        showRequestDialog(getString(mProgressMessageId));
        final BnCloudRequest cloudRequest = mRequestHandler.createCloudRequest();
        
        final IBnCloudCallbackHandler handler = new CloudCallbackHandler();

        // if we do not have the cloud request handler yet, try to wait...
        if (m_cloudRequestHandler == null) {
            // The handler may still be on its way, so a worker thread waits 1, 2, 3, 4 and 5 s, at
            // most 15 s in all, then arms the 10 s dismisser.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    int i = 1;
                    while (m_cloudRequestHandler == null && i <= 5) {
                        try {
                            // An interrupt is only logged; the loop keeps counting toward its five
                            // tries.
                            Thread.sleep(i * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    
                    try {
                        if(m_cloudRequestHandler == null) {
                            // throw the same exception if we waited...
                            throw new ServiceUnavailableException("Service not ready");
                        }
                        
                        startDialogDismisser(m_cloudRequestHandler.execute(cloudRequest, handler));
                    } catch (ServiceUnavailableException e) {
                        Log.e(TAG, "Cannot execute request even after waiting for the handler", e);
                        // This runs on the worker thread, so the dialog is dismissed on the UI
                        // thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dismissDialog();
                                
                            }
                            
                        });
                    }
                }
            }).start();
        } else {
            try {
                long requestId = m_cloudRequestHandler.execute(cloudRequest, handler);
                startDialogDismisser(requestId);
                Log.i(TAG, "Executing request, id=" + requestId);
            } catch (ServiceUnavailableException ex) {
                Log.e(TAG, "Cannot execute request", ex);
                dismissDialog();
                return false;
            }
        }
        // Also true when execution was handed to the worker thread, even if it later fails there.
        return true;
    }

    protected void startDialogDismisser(long requestId) {
        // instate a task to dismiss dialogs automatically
        mDialogDismisser = new DialogDismisser(requestId);
        
        // handler is used rather than a timer
        m_handler.postDelayed(mDialogDismisser, CONNECTION_TIMEOUT_DELAY);
    }
    
    protected void cancelDialogDismisser() {
        m_handler.removeCallbacks(mDialogDismisser);
    }

    /**
     * The dialog cannot be cancelled by the user; it closes only through the response callback,
     * the dismisser or an error path.
     */
    protected void showRequestDialog(String text) {
        // now, show a progress dialog
        mProgressDialog = ProgressDialog.show(this,
                null, // progress dialog title
                text, true, // cursor spinner
                false); // cancel dialog
    }

    private void obtainBnCloudRequestHandler() {
        try {
            Log.i(TAG, "obtainBnCloudRequestHandler");
            // The handler arrives later through m_cloudRequestHandlerUser, not as a return value.
            BnCloudRequestManager.getRequestHandler(this, m_cloudRequestHandlerUser);
        } catch (ServiceUnavailableException ex) {
            Log.e(TAG, "Cannot get handle on BN Cloud Request Service", ex);
            // retry in 3 sec
            m_handler.sendEmptyMessageDelayed(OBTAIN_BNCLOUD_REQUEST_HANDLER, 3000);
        }
    }

    protected void onCloudRequestHandlerReady() {
        //subclasses can override this
    }

    private IBnCloudRequestHandler.IUser m_cloudRequestHandlerUser = new IBnCloudRequestHandler.IUser() {
        @Override
        public void bnCloudRequestHandlerReady(IBnCloudRequestHandler cloudReqHandler) {
            Log.i(TAG, "bnCloudRequestHandlerReady");
            // Assigned before READY is posted, so onCloudRequestHandlerReady always sees a
            // non-null handler.
            m_cloudRequestHandler = cloudReqHandler;
            m_handler.sendEmptyMessage(BNCLOUD_REQUEST_HANDLER_READY);
        }

        @Override
        public void bnCloudRequestHandlerFailure() {
            Log.e(TAG, "Request Handler Failure");
            shutdown();
            finish();
            SocialUtil.showErrorActivity(CloudRequestActivity.this);
        }
    };

    @Override
    public void onPause() {
        SocialUtil.hideKeyboard(this);
        super.onPause();
    }

    /**
     * Nested callback handler class.
     */
    public class CloudCallbackHandler implements IBnCloudCallbackHandler {
        /**
         * Handles the cloud request callback response.
         */
        @Override
        public void handle(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf) {
            // UI changes in this method are posted with runOnUiThread.
            Log.i(TAG, "CloudCallbackHandler handle");
            
            // Stops the timeout first so the dismisser cannot cancel a request that has already
            // answered.
            cancelDialogDismisser();

            if (m_cloudRequestHandler != null) {
                shutdown();
                m_handler.sendEmptyMessage(OBTAIN_BNCLOUD_REQUEST_HANDLER);
            }

            Log.i(TAG, "Received callback for request with ID= " + status.requestId());

            if (!status.isOk()) {
                Log.e(TAG, "Request execution failed, error code= " + status.errorCode());
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                    }
                });
                
                SocialUtil.showErrorActivity(CloudRequestActivity.this, status);
                mRequestHandler.onCloudRequestResponseError();
            } else {
                // An OK status can still carry a server error, sent as a GpbCommons.Error protobuf
                // in errorBuf.
                if (errorBuf != null) {
                    try {
                        final GpbCommons.Error error = GpbCommons.Error.parseFrom(errorBuf);
                        Log.e(TAG,
                                "Request executed, but server returned an error{code= "
                                        + error.getErrorCode() + " text= " + error.getErrorText()
                                        + " desc= " + error.getErrorDesc() + "}");

                        final int errorMessageId = SocialUtil.getSocialErrorMessage(error);
                        // Sign-in errors show the sign-in dialog instead of an error dialog.
                        // onCloudRequestResponseError is not called here; the subclass hears back
                        // through onSocialSettingsAction.
                        if (errorMessageId == R.string.error_sign_in
                                || errorMessageId == R.string.error_not_authenticated) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog();
                                    AlertDialog socialSettingsDialog = createAccountsSettingsDialog(errorMessageId, mRequestHandler.getSocialNetwork());
                                    socialSettingsDialog.show();
                                }
                            });                                                       
                            return;
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog();
                                    LaunchUtils.launchErrorDialog(CloudRequestActivity.this,
                                            null, getString(errorMessageId), status.errorCode(),
                                            error.getErrorCode(), null);
                                }
                            });
                                                        
                            mRequestHandler.onCloudRequestResponseError();
                            return;
                        }

                    } catch (InvalidProtocolBufferException ex) {
                        Log.e(TAG, "Cannot parse error", ex);
                        // An unreadable service error is still an error, not a response.
                        finish();
                        mRequestHandler.onCloudRequestResponseError();
                        return;
                    }
                }

                // Reached when errorBuf is null.
                mRequestHandler.onCloudRequestResponse(responseBuf);
            }
        }

    }

    private final class DialogDismisser extends Thread {
        private long requestId;
        
        public DialogDismisser(long requestId) {
            this.requestId = requestId;
        }
        
        @Override
        public void run() {
            Log.w(TAG, "Dismissing dialog!");
            if (m_cloudRequestHandler != null) {
                try {
                    // try to cancel the pending request
                    Log.w(TAG, "Cancelling request...");
                    // requestId is the id that execute returned for this request.
                    m_cloudRequestHandler.cancel(requestId);
                    Log.w(TAG, "Request cancelled!");
                } catch (ServiceUnavailableException e) {
                    Log.e(TAG, "Cannot cancel request", e);
                }
            }
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CloudRequestActivity.this.dismissDialog();
                };
            });
            
            // No message and code -1; this is the dialog shown when the request times out.
            LaunchUtils.launchErrorDialog(CloudRequestActivity.this, null, null, -1, null, null);
        }
    }

    protected IBnCloudRequestHandler getCloudRequestHandler() {
        return m_cloudRequestHandler;
    }
    
    /**
     * Subclasses supply createCloudRequest and onCloudRequestResponse; the other callbacks do
     * nothing by default.
     */
    protected abstract class CloudRequestHandler implements OnCloudRequestListener {

        /**
         * This method will be invoked before creating and executing the request. Allow subclasses
         * to set up the request handler before processing the request
         */
        public void prepareCloudRequest() {
        }

        /**
         * This method is invoked when the response of <code>BnCloudRequest</code> sent by the
         * <code>performRequest</code> method indicates an error
         */
        @Override
        public void onCloudRequestResponseError() {
        }

        public void onSocialSettingsSuccessful() {
        }

        /**
         * This method is invoked when the user chooses an action in the Social Networks sign-in
         * dialog. Allow subclasses to cancel the request
         */
        public void onSocialSettingsAction() {
        }

        public int getSocialNetwork() {
            // Passed unchanged to Oauth when a sign-in error occurs; subclasses that can get one
            // return their network here.
            return -1;
        }
    }

    /**
     * This interface defines the callback methods that should be implemented by the objects using
     * the <code>performRequest</code> method.
     */
    protected interface OnCloudRequestListener {
        /**
         * This method is invoked when the response of <code>BnCloudRequest</code> sent by the
         * <code>performRequest</code> method indicates a success
         * 
         * @param responseBuf
         *            response content as byte array
         */
        void onCloudRequestResponse(byte[] responseBuf);

        /**
         * This method is invoked when the response of <code>BnCloudRequest</code> sent by the
         * <code>performRequest</code> method indicates an error
         */
        void onCloudRequestResponseError();

        /**
         * This method is invoked to create the request that <code>performRequest</code> executes
         */
        BnCloudRequest createCloudRequest();
    }

    /**
     * This method create and returns Social Networks sign-in dialog
     * 
     * @param msgResId
     *            the resource id of the message that is shown on the dialog
     * @return the Social Networks sign-in dialog
     */
    protected AlertDialog createAccountsSettingsDialog(int msgResId, final int socialNetwork) {

        // Cached OAuth info is cleared before the dialog is built, so it is gone whichever button
        // is chosen.
        Oauth.clearOauthInfoCache(this, socialNetwork);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back does not close it; both buttons end in onSocialSettingsAction.
        builder.setMessage(msgResId)
        .setCancelable(false)
        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Oauth.launchOauthForResult(CloudRequestActivity.this, socialNetwork, -1, null);
                dialog.cancel();
                mRequestHandler.onSocialSettingsAction();
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mRequestHandler.onSocialSettingsAction();
            }
        });

        return builder.create();
    }

    /**
     * Must run on the UI thread after a dialog has been shown; callers on other threads wrap it in
     * runOnUiThread.
     */
    protected void dismissDialog() {
        mProgressDialog.dismiss();
    }
    
    protected void showToastAndDismissDialog(final int stringId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                Toast.makeText(CloudRequestActivity.this, stringId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setCloudRequestHandler(CloudRequestHandler cloudRequestHandler) {
        if (cloudRequestHandler != null) {
            mRequestHandler = cloudRequestHandler;
        } else {
            // A null handler is rejected here, before any request is built.
            throw new NullPointerException(
                    "You need to pass a handler to perform the cloud request!");
        }
    }

    /**
     * Sets the current progress message id.
     * 
     * @param progressMessageId
     *            the message id to set the progress message to
     */
    protected void setProgressMessageId(int progressMessageId) {
        // Takes effect on the next performRequest; a dialog already showing keeps its text.
        mProgressMessageId = progressMessageId;
    }

    /**
     * Sets to the default progress message id.
     */
    protected void setDefaultProgressMessage() {
        mProgressMessageId = DEFAULT_PROGRESS_MESSAGE;
    }
}

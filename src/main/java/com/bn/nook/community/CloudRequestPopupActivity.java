/*
 * Runs one cloud service request at a time from a popup activity and shows its progress and its
 * outcome. On creation it posts a message to m_handler to ask BnCloudRequestManager for a request
 * handler, retrying every 3 s while the service is unavailable; the handler arrives through the
 * IUser callback. Subclasses call performRequest with a CloudRequestHandler, which builds the
 * request. performRequest then executes it and schedules a 10 s timeout that cancels the request
 * and dismisses the dialog. CloudCallbackHandler receives the result, cancels that timeout,
 * releases the used handler, asks for a fresh one and routes the error or the response back to the
 * subclass's CloudRequestHandler.
 */
package com.bn.nook.community;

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
import com.bn.nook.app.PopupActivity;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Oauth;
import com.google.protobuf.InvalidProtocolBufferException;

public class CloudRequestPopupActivity extends PopupActivity {

	private static final String TAG = CloudRequestPopupActivity.class.getSimpleName();
	private ProgressDialog mProgressDialog;
	private CloudRequestHandler mRequestHandler;
	/**
	 * Resource id of the progress text shown by performRequest; subclasses change it with
	 * setProgressMessageId and restore it with setDefaultProgressMessage.
	 */
	private int mProgressMessageId = DEFAULT_PROGRESS_MESSAGE;
	private static final int DEFAULT_PROGRESS_MESSAGE = R.string.posting_wait;
	public static final long DEFAULT_REQUEST_TIMEOUT = 60;
	/**
	 * Milliseconds from execute until DialogDismisser fires, so 10000 gives a 10 s timeout.
	 */
	private static final int CONNECTION_TIMEOUT_DELAY = 10000;
	private DialogDismisser mDialogDismisser;
	private long mStartTime;
	
	/**
	 * Null until the IUser callback delivers it and null again after shutdown; it is read from the
	 * waiting thread, the callback and the dismisser, so each reader checks it for null.
	 */
	private IBnCloudRequestHandler m_cloudRequestHandler;
	
	private static final int BNCLOUD_REQUEST_HANDLER_READY = 1;
	private static final int OBTAIN_BNCLOUD_REQUEST_HANDLER = 2;
	
	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the
	 * activity, and every message and posted dismisser runs there. It catches Throwable so a
	 * failure in a hook only gets logged.
	 */
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case BNCLOUD_REQUEST_HANDLER_READY:
					{
						// Dividing the nanoTime difference by 1,000,000 gives milliseconds; for
						// example, 250,000,000 ns logs 250.
						Log.i(TAG, "Acquired cloud request handler in (ms) ="  + ((System.nanoTime() - mStartTime) / 1000000));
						onCloudRequestHandlerReady();
						break;
					}	
					case OBTAIN_BNCLOUD_REQUEST_HANDLER:
					{
						obtainBnCloudRequestHandler();
						break;
					}
					default:
						super.handleMessage(msg);
				}
			} catch (Throwable t) {
				Log.e(TAG, "Unexpected", t);
			}
		};
	};
	
	/**
	 * The ready callback stores the handler before it posts the message, so
	 * onCloudRequestHandlerReady always sees a non-null handler on m_handler's thread.
	 */
	private IBnCloudRequestHandler.IUser m_cloudRequestHandlerUser = new IBnCloudRequestHandler.IUser() {
		@Override
		public void bnCloudRequestHandlerReady(IBnCloudRequestHandler cloudReqHandler) {
			Log.i(TAG, "bnCloudRequestHandlerReady");
			m_cloudRequestHandler = cloudReqHandler;
			
			m_handler.sendEmptyMessage(BNCLOUD_REQUEST_HANDLER_READY);
		}
		
		@Override
		public void bnCloudRequestHandlerFailure() {
			Log.e(TAG, "Request Handler Failure");
			// Any handler still held is released before the activity finishes and the error
			// activity opens.
			shutdown();
			finish();
			SocialUtil.showErrorActivity(CloudRequestPopupActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState, int layoutResId ) {
		super.onCreate(savedInstanceState, layoutResId);		

		mStartTime = System.nanoTime(); 
		m_handler.sendEmptyMessage(OBTAIN_BNCLOUD_REQUEST_HANDLER);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mStartTime = System.nanoTime(); 
		m_handler.sendEmptyMessage(OBTAIN_BNCLOUD_REQUEST_HANDLER);
	}

	@Override
	public void onDestroy() {
		// Releases the service handler and closes any open progress dialog before the window goes
		// away.
		shutdown();
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Can be called more than once: nulling the field makes later calls do nothing.
	 */
	private void shutdown() {
		if (m_cloudRequestHandler != null) {
			m_cloudRequestHandler.shutdown();
			m_cloudRequestHandler = null;
		}
	}

	/**
	 * Returns false when offline (after opening the Wi-Fi dialog), while a previous request's
	 * dialog is still showing, or when execute throws. Returns true otherwise, including when
	 * execution is deferred to the waiting thread, whose later failure is not reflected in the
	 * result.
	 */
	protected boolean performRequest(final CloudRequestHandler cloudRequestHandler) {
		// Check for network connectivity
		if (SocialUtil.isConnected(this) == false) {
			startActivity(new Intent("com.android.settings.WIFI_DIALOG"));
			return false;
		} else {
			Log.i(TAG, "Execute operation!!");
			SocialUtil.hideKeyboard(this);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				// allow only one request at a time
				Log.i(TAG, "Cancel operation only one request supported!!");
				return false;
			}

			// Throws NullPointerException for a null handler before any dialog is shown.
			setCloudRequestHandler(cloudRequestHandler);

			// we need to prepare for the request (check values, etc)!
			mRequestHandler.prepareCloudRequest();
			
			// show the dialog with progress bar!
			showRequestDialog(getString(mProgressMessageId));

			// creates the cloud request
			final BnCloudRequest cloudRequest = mRequestHandler.createCloudRequest();
			final IBnCloudCallbackHandler handler = new CloudCallbackHandler();
			
			// The cloud request service may not have delivered its handler yet. Wait for it on a
			// background thread instead of blocking the UI thread, then start the timeout
			// dismisser.
			if (m_cloudRequestHandler == null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Wait a little and throw
						long sleepMillis = 1000;
						// Sleeps 1, 2, 3, 4 and then 5 s, checking the field before each sleep, so
						// the thread waits at most 15 s in all.
						for (int i = 1; m_cloudRequestHandler == null && i <= 5; ++i, sleepMillis += 1000) {
							try { Thread.sleep(sleepMillis); } catch (InterruptedException e) { e.printStackTrace(); }
						}
						
						try {
							// The exception is thrown here so the missing-handler case shares the
							// catch block that dismisses the dialog on the UI thread.
							if (m_cloudRequestHandler == null)
								throw new ServiceUnavailableException("Service not ready");
							
							// Called from the background thread, but postDelayed still runs the
							// dismisser on m_handler's thread.
							startDialogDismisser(m_cloudRequestHandler.execute(cloudRequest, handler));
						}
						catch (ServiceUnavailableException ex) {
							Log.e(TAG, "Cannot execute request even after waiting for the handler", ex);
							runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissDialog();
									}
							});
						}
					}
				}).start();
			}
			else {
				try {
					// Execute async request
					final long requestId = m_cloudRequestHandler.execute(cloudRequest, handler);
					// The timeout starts only after execute has accepted the request.
					startDialogDismisser(requestId);
					Log.i(TAG, "Executing request, id=" + requestId);
					return true;
				}
				catch (ServiceUnavailableException ex) {
					Log.e(TAG, "Cannot execute request", ex);
					dismissDialog();
					return false;
				}	
			}
		}

		return true;
	}

	protected void startDialogDismisser(long requestId) {
		// Only the latest dismisser is kept, so cancelDialogDismisser removes just that one. Its
		// run method is posted as a Runnable; the Thread is never started.
		mDialogDismisser = new DialogDismisser(requestId);
		m_handler.postDelayed(mDialogDismisser, CONNECTION_TIMEOUT_DELAY);
	}

	protected void cancelDialogDismisser() {
		m_handler.removeCallbacks(mDialogDismisser);

	}

	protected void showRequestDialog(String text) {
		// Indeterminate and not cancelable, so the user cannot close it with Back while the
		// request runs.
		mProgressDialog = ProgressDialog.show(this, null, text, true, false);
	}

	private void obtainBnCloudRequestHandler() {
		try {
			Log.i(TAG, "obtainBnCloudRequestHandler");
			// On success, processing continues in m_cloudRequestHandlerUser; on
			// ServiceUnavailableException, the same message is reposted after 3000 ms and retries
			// without limit.
			BnCloudRequestManager.getRequestHandler(this, m_cloudRequestHandlerUser);
		} catch (ServiceUnavailableException ex) {
			Log.e(TAG, "Cannot get handle on BN Cloud Request Service", ex);
			m_handler.sendEmptyMessageDelayed(OBTAIN_BNCLOUD_REQUEST_HANDLER, 3000);
		}
	}
	
	/**
	 * Hook run on m_handler's thread each time a handler arrives, including the fresh one
	 * requested after every response; the default does nothing.
	 */
	protected void onCloudRequestHandlerReady() {
	}
	
	protected IBnCloudRequestHandler getCloudRequestHandler() {
		return m_cloudRequestHandler;
	}

	protected AlertDialog createAccountsSettingsDialog(final int stringId, final int socialNetwork) {

		// Clears the cached OAuth data for the network before offering login again.
		Oauth.clearOauthInfoCache(this, socialNetwork);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(stringId).setCancelable(false)
				.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Oauth.launchOauthForResult(CloudRequestPopupActivity.this, socialNetwork,
								-1, null);
						dialog.cancel();
						// Both buttons close the dialog and then notify the request handler, so
						// subclasses learn that the user answered whichever choice they made.
						mRequestHandler.onSocialSettingsAction();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						mRequestHandler.onSocialSettingsAction();
					}
				});
		return builder.create();
	}

	protected void dismissDialog() {
		// Requires showRequestDialog to have run first and must be called on the UI thread.
		mProgressDialog.dismiss();
	}

	protected void showToastAndDismissDialog(final int stringId) {
		// Can be called from any thread, because the dismiss and the toast are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mProgressDialog.dismiss();
				Toast.makeText(CloudRequestPopupActivity.this, stringId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void setCloudRequestHandler(CloudRequestHandler cloudRequestHandler) {
		if (cloudRequestHandler == null) {
			throw new NullPointerException(
					"You need to pass a handler to perform the cloud request!");
		}

		mRequestHandler = cloudRequestHandler;
	}

	protected void setProgressMessageId(int progressMessageId) {
		mProgressMessageId = progressMessageId;
	}

	protected void setDefaultProgressMessage() {
		mProgressMessageId = DEFAULT_PROGRESS_MESSAGE;
	}

	@Override
	public void onPause() {
		SocialUtil.hideKeyboard(this);
		super.onPause();
	}

	/**
	 * createCloudRequest builds the request, onCloudRequestResponse receives the successful bytes,
	 * and onCloudRequestResponseError is told of every failure except sign-in errors and the
	 * timeout.
	 */
	protected interface OnCloudRequestListener {
		public BnCloudRequest createCloudRequest();
		public void onCloudRequestResponse(byte[] responseBuf);
		public void onCloudRequestResponseError();
	}
	/**
	 * Prepares and creates a cloud request and handles its response
	 * 
	 */
	protected abstract class CloudRequestHandler implements OnCloudRequestListener {
		public CloudRequestHandler() {
			super();
		}

		public void onSocialSettingsAction() {}

		public void onSocialSettingsSuccessful() {}
		
		/**
		 * Called before the progress dialog appears and before createCloudRequest.
		 */
		public void prepareCloudRequest() {}
		
		@Override
		public void onCloudRequestResponseError() {
		}
		
		/**
		 * Passed as the network to createAccountsSettingsDialog when the service reports a sign-in
		 * error; override it to name a real network.
		 */
		public int  getSocialNetwork() { return -1; }
	}

	/**
	 * Handles the timeout: it cancels the pending request if a handler is still held, dismisses
	 * the dialog and opens a generic error dialog with code -1.
	 */
	private final class DialogDismisser extends Thread {
		private long requestId;

		public DialogDismisser(long requestId) {
			this.requestId = requestId;
		}

		@Override
		public void run() {
			// connection timed out
			Log.w(TAG, "Dismissing dialog!");
			if (m_cloudRequestHandler != null) {
				try {
					Log.w(TAG, "Cancelling request...");
					m_cloudRequestHandler.cancel(requestId);
					Log.w(TAG, "Request cancelled!");
				}
				catch (ServiceUnavailableException ex) {
					Log.e(TAG, "Cannot cancel request", ex);
				}
			}
			
			// we're not waiting for the response so we dismiss the dialog!
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissDialog();
				}
			});
			
			LaunchUtils.launchErrorDialog(CloudRequestPopupActivity.this, null, null, -1, null, null);
		}
	}

	public class CloudCallbackHandler implements IBnCloudCallbackHandler {

		public CloudCallbackHandler() {
			super();
		}

		@Override
		public void handle(final BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf) {
			Log.i(TAG, "CloudCallbackHandler handle");
			// Removes the pending timeout first, so a response that arrives in time does not also
			// produce the timeout error.
			cancelDialogDismisser();
			
			// A handler is released after each response and a new one is requested, so the next
			// performRequest either finds it or waits for it.
			if (m_cloudRequestHandler != null) {
				shutdown();
				m_handler.sendEmptyMessage(OBTAIN_BNCLOUD_REQUEST_HANDLER);
			}
			
			Log.i(TAG, "Received callback for request with ID= " + status.requestId());

			// A failed status is reported with the status's own error code, and the request
			// handler's error hook is called.
			if (!status.isOk()) {
				Log.e(TAG, "Request execution failed, error code= " + status.errorCode());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
					}
				});
				
				LaunchUtils.launchErrorDialog(CloudRequestPopupActivity.this, null, null, status.errorCode(), null, null);
				mRequestHandler.onCloudRequestResponseError();
			} else {
				// check for errors
				if (errorBuf != null) {
					try {
						// Error is an object describing a service error that occurred
						final GpbCommons.Error error = GpbCommons.Error.parseFrom(errorBuf);
						Log.e(TAG,
								"Request executed, but server returned an error{code= "
										+ error.getErrorCode() + " text= " + error.getErrorText()
										+ " desc= " + error.getErrorDesc() + "}");
						final int errorCodeMsg = SocialUtil.getSocialErrorMessage(error);
						// For sign-in or not-authenticated errors, the user gets the login dialog
						// instead of an error dialog, and onCloudRequestResponseError is not
						// called on this path.
						if (errorCodeMsg == R.string.error_sign_in ||
								errorCodeMsg == R.string.error_not_authenticated) {
							runOnUiThread(new Runnable() {
								public void run() {
									dismissDialog();
									AlertDialog dialog = createAccountsSettingsDialog(errorCodeMsg,
											mRequestHandler.getSocialNetwork());
									dialog.show();
								}
							});
						}
						else {
							runOnUiThread(new Runnable() {
								public void run() {
									dismissDialog();
									LaunchUtils.launchErrorDialog(CloudRequestPopupActivity.this, 
											null, getString(errorCodeMsg), 
											status.errorCode(), error.getErrorCode(), null);
								}
							});
							mRequestHandler.onCloudRequestResponseError();
						}
						
						// Returning here keeps onCloudRequestResponse from running after a service
						// error.
						return;
					} catch (InvalidProtocolBufferException e) {
						Log.e(TAG, "Cannot parse error", e);
						// Finishing also dismisses the progress dialog, through onDestroy.
						CloudRequestPopupActivity.this.finish();
						// An unreadable service error is still an error, not a response.
						mRequestHandler.onCloudRequestResponseError();
						return;
					}
				}

				// Called directly on the thread that invoked handle, not posted to the UI thread.
				mRequestHandler.onCloudRequestResponse(responseBuf);
			}
		}
	}
}

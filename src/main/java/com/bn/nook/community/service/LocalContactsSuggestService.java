/*
 * Runs on the IntentService worker thread: reads the emails of local contacts, sends them in one
 * GPB GetBnIdsFromEmails request through the application-wide request helper, and, when the
 * response arrives, sets the BN flag on each local contact whose email comes back in the result
 * list. The callback handler does the parsing and contact updates, then calls onRequestHandled,
 * which takes the same monitor as checkLocalContacts.
 */
package com.bn.nook.community.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudStreamCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.abc.GpbAbcService;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.social.contacts.ContactManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Class for starting an Intent Service to find whether local contacts have BN accounts or not and update
 * their BN flag accordingly.
 */
public class LocalContactsSuggestService extends IntentService {
	private static final String TAG = LocalContactsSuggestService.class.getSimpleName();

	/**
	 * Default constructor for LocalContactsSuggestService.
	 */
	public LocalContactsSuggestService() {
		super(TAG);
	}

	/**
	 * Responsible for checking local contacts against BN account database and updating their BN flag accordingly.
	 * @param intent Not used
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		checkLocalContacts();
	}

	private synchronized void checkLocalContacts() {
		List<String> emails = ContactManager.getLocalContacts(this);
		// With no local contacts no request is sent, so the callback never runs.
		if (!emails.isEmpty()) {
			try {
				// The helper comes from the static field set in CommunityApplication.onCreate.
				CommunityApplication.getGPBRequestHelper().submit(
						LocalContactsSuggestService.createLocalContactsSuggest(emails), new BnAccountRequestCallbackHandler());
			} catch (ServiceUnavailableException ex) {
				Log.e(TAG, "Service not available", ex);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static BnCloudRequest createLocalContactsSuggest(List<String> emails) {
		GpbAbcService.BnAccountRequestV1 request = GpbAbcService.BnAccountRequestV1.newBuilder().addAllEmail(emails).build();
		return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetBnIdsFromEmails", "1", request.toByteArray(), 60L, BnCloudRequest.Priority.DEFAULT);
	}

	private class BnAccountRequestCallbackHandler implements IBnCloudStreamCallbackHandler {

		@Override
		public void handle(BnCloudRequestStatus status, InputStream responseStream, byte[] errorBuf) {
			// A failed transport status is only logged; onRequestHandled is not called on this
			// path, nor when the server returns an error buffer.
			if (!status.isOk()) {
				Log.e(TAG, "Request execution failed, error code= " + status.errorCode());
			} else {
				try {
					if (null != errorBuf) {
						final GpbCommons.Error error = GpbCommons.Error.parseFrom(errorBuf);
						Log.e(TAG, "Request executed, but server returned an error{code= " + error.getErrorCode() + " text= " + error.getErrorText() + " desc=" + " " + error.getErrorDesc() + "}");
						return;
					}
					final GpbAbcService.BnAccountResponseV1 result = GpbAbcService.BnAccountResponseV1.parseFrom(responseStream);
					Log.v(TAG, "Result count: " + result.getResultCount());
					handleResults(result.getResultList());
				} catch (IOException e) {
					Log.e(TAG, "Error in parsing: " + e.toString());
					e.printStackTrace();
				}
				// Reached after a successful parse or an IOException, but not after the early
				// return for a server error.
				onRequestHandled();
			}
		}

		private void handleResults(List<GpbCommons.AccountV1> accountsList) {
			for (GpbCommons.AccountV1 account : accountsList) {
				String contactEmail = account.getEmail();
				// Accounts with an empty or null email are skipped, and a contact id of zero or
				// less gets no update.
				if (!TextUtils.isEmpty(contactEmail)) {
					long contactId = ContactManager.getContactIdByEmail(LocalContactsSuggestService.this, contactEmail);
					if (contactId > 0) {
						ContactManager.updateBNFlag(LocalContactsSuggestService.this, contactId, true);
					}
				}
			}
		}
	}

	/**
	 * Being synchronized, this wakes threads waiting on the service's monitor, the same lock
	 * checkLocalContacts holds.
	 */
	private synchronized void onRequestHandled() {
		notifyAll();
	}
}

package com.bn.nook.community.core;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.IAuthenticationRequestHandler;
import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.util.GPBRequestHelper;
import com.bn.nook.util.LockerEanCache;

/**
 * Class for creating an application for Community to give access to various resources.
 */
public class CommunityApplication extends EncoreUIApplication {
	/**
	 * Read once in onCreate and never updated afterwards, so later sign-in changes are not
	 * reflected.
	 */
	private static long sUserAccountId;
	private static GPBRequestHelper sGPBRequestHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any other setup; getGPBRequestHelper returns null until onCreate has run.
		sGPBRequestHelper = new GPBRequestHelper(getBaseContext());
		IAuthenticationRequestHandler auth = AuthenticationManager.getAuthenticationManager(this);
		sUserAccountId = auth.getUserData().getAccountID();
		setProductViewImageDownloader(this);
		LockerEanCache.initialize(EncoreUIApplication.getContext());
	}

	/**
	 * Get the account ID of the currently logged in account
	 * 
	 * @return The account ID
	 */
	public static long getUserAccountId() {
		return sUserAccountId;
	}

	/**
	 * Get the instance of GPB Communication Helper object
	 */
	public static GPBRequestHelper getGPBRequestHelper() {
		return sGPBRequestHelper;
	}

	@Override
	public void onTerminate() {
		// Services submit requests through this shared helper, so it is shut down once at
		// termination.
		if (null != sGPBRequestHelper) {
			sGPBRequestHelper.shutdown();
		}
		super.onTerminate();
	}
}

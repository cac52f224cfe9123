package com.bn.nook.social.util;

import android.content.Context;
import android.content.Intent;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.social.R;

public class CommonSocialUtil {
	/**
	 * Gets the corresponding social network error message ID of the souce error.
	 * @param responseError The Error object returned by the operation.
	 * @return The corresponding error ID in string resource file to show to users.
	 */
	public static int getSocialErrorMessage(GpbCommons.Error responseError) {
		int errorMessageId = R.string.error_default;
		
		String errorCode = responseError.getErrorCode();
		if (errorCode.equalsIgnoreCase("CU0031")) {
			errorMessageId = R.string.error_not_authenticated;
		}
		else if (errorCode.equalsIgnoreCase("CU0006")) {
			errorMessageId = R.string.error_sign_in;
		}
		else if (errorCode.equalsIgnoreCase ("CU0047")) {
			errorMessageId = R.string.error_unauthorized_wall_post;
		}
		else if (errorCode.equalsIgnoreCase("CU0048")) {
			errorMessageId = R.string.error_share_quote_exceeded;
		}
		else if (errorCode.equalsIgnoreCase("CU0041")) {
			errorMessageId = R.string.error_twitter_post_limit;
		}
		else if (errorCode.equalsIgnoreCase("CU0007")) {
			errorMessageId = R.string.error_fb_post_limit;
		}
		else if (errorCode.equalsIgnoreCase("CU0008")) {
			errorMessageId = R.string.error_twitter_duplicate;
		}
		else if (errorCode.equalsIgnoreCase("CU0009")) {
			errorMessageId = R.string.error_fb_general;
		}
		else if (errorCode.equalsIgnoreCase("CU0010")) {
			errorMessageId = R.string.error_twitter_general;
		}
		else if (errorCode.equalsIgnoreCase("CU0045")) {
			errorMessageId = R.string.error_twitter_over_capacity;
		}
		else if (errorCode.equalsIgnoreCase("CU0046")) {
			errorMessageId = R.string.error_email_to_yourself;
		}
		else if (responseError.getErrorCode().equalsIgnoreCase("CU0021")) {
			errorMessageId = R.string.error_ld_item_not_lendable;
		}
		else if (responseError.getErrorCode().equalsIgnoreCase("CU0022")) {
			errorMessageId = R.string.error_ld_item_already_requested;
		}
		else if (responseError.getErrorCode().equalsIgnoreCase("CU0033")) {
			errorMessageId = R.string.error_facebook_max_loans;
		}
		else if (responseError.getErrorCode().equalsIgnoreCase("CU0035")) {
			errorMessageId = R.string.error_facebook_item_not_lendable;
		}
		else if (responseError.getErrorCode().equalsIgnoreCase("CU0036")) {
			errorMessageId = R.string.error_facebook_item_already_lent;
		}
		else if (errorCode.equalsIgnoreCase("CU0050")) {
			errorMessageId = R.string.error_lend_request_expired;
		}
		else if (errorCode.equalsIgnoreCase("CU0051")) {
			errorMessageId = R.string.error_lend_request_already_replied;
		}
		
		return errorMessageId;
	}
	
	/**
	 * Helper to build the display name.
	 * Note: First name and last name can be empty.
	 * 
	 * @param firstName
	 * @param lastName
	 * @return return the display name.
	 */
	public static String buildDisplayName(String firstName, String lastName){
	    return (firstName + " " + lastName).trim();
	}
	
	/**
     * Triggers ABC sync by broadcasting a sync request for the ABC category.
     */
    public static void triggerABCSync(Context context) {
        Intent syncIntent = new Intent("com.bn.nook.intent.action.do.sync");
        syncIntent.putExtra("com.bn.intent.extra.do.sync.category",
                SyncGPB.SyncCategoryType.ABC.getNumber());
        context.sendBroadcast(syncIntent);
    }
    
    /**
     * Triggers LendRequest sync by broadcasting a sync request for the
     * LendRequest category.
     */
    public static void triggerLendRequestSync(Context context) {
        Intent syncIntent = new Intent("com.bn.nook.intent.action.do.sync");
        syncIntent.putExtra("com.bn.intent.extra.do.sync.category",
                        SyncGPB.SyncCategoryType.LENDREQUEST.getNumber());
        context.sendBroadcast(syncIntent);
    }

}

package com.bn.nook.social.contacts.model;

import android.text.TextUtils;

import com.bn.nook.db.ContactsProviderUtil;

/**
 * Combines the social flag (hosting_id), the friend status and the cloud
 * error of a contact to help determine which type the contact is of.
 */
public class ContactType {

	private long socialFlag;
	private int friendStatus;
	private String cloudError;

	/**
	 * Constructs a ContactType.
	 * @param socialFlag Hosting_id specifies whether we're dealing with local contacts
	 * or synchronized contacts.
	 * @param friendStatus
	 * @param cloudError Cloud service error, if any, occurred when setting this contact
	 * as a BN friend.
	 */
	public ContactType(long socialFlag, int friendStatus, String cloudError) {
		this.socialFlag = socialFlag;
		this.friendStatus = friendStatus;
		this.cloudError = cloudError;
	}

	/***
	 * Tells whether a contact is unmodifiable.
	 * 
	 * @return True if the contact isn't a local contact; false otherwise.
	 */
	public boolean isUnmodifiableContact() {
		return !ContactsProviderUtil.isLocalContact(socialFlag);
	}

	/***
	 * Determines whether a contact is of local type or member type of a device
	 * owned by the current user.
	 * 
	 * @return True if the current contact is a local contact or a member of a
	 * device owned by the current user; false otherwise.
	 */
	public boolean isLocalOrMemberDeviceContact() {
		return ContactsProviderUtil.isLocalOrMemberDeviceContact(socialFlag);
	}
	
	/**
	 * Determines the hosting category of a contact.
	 * 
	 * @return True if the current contact is a local contact; false otherwise.
	 */
	public boolean isLocalContact() {
		return ContactsProviderUtil.isLocalContact(socialFlag);
	}

	/***
	 * Determines whether a friend invite is pending for a contact that
	 * isn't a BN friend yet.
	 * 
	 * @return True or False.
	 */
	public boolean isFriendActionPending() {
		return !isNookFriend() && 
				friendStatus == ContactsProviderUtil.FriendStatus.FRIEND_INVITE;
	}

	/***
	 * Determines whether a contact is a BN friend or not based on cached
	 * hosting and friend status.
	 * 
	 * @return True/False.
	 */
	public boolean isNookFriend() {
		return ContactsProviderUtil.isNookFriend(socialFlag, friendStatus);
	}
	
	/**
	 * Determines whether setting a corresponding contact as a
	 * BN friend is a duplicate operation.
	 * 
	 * @return True if the cloud reported a duplicate; false otherwise.
	 */
	public boolean isDuplicate() {
		return "AB2000".equalsIgnoreCase(cloudError);
	}
	
	/**
	 * Determines whether setting a corresponding contact as a
	 * BN friend is the same with the current requesting user.
	 * 
	 * @return True if the contact can't be a BN friend; false otherwise.
	 */
	public boolean isYourself() {
		return "AB2002".equalsIgnoreCase(cloudError);
	}
	
	public boolean isUnexpectedError() {
		return "AB2001".equalsIgnoreCase(cloudError);
	}
	
	/***
	 * Determines whether setting a corresponding contact as a
	 * BN friend is an ineligible operation.
	 * 
	 * @return True if the contact isn't eligible; false otherwise.
	 */
	public boolean isNotEligible() {
		return friendStatus == ContactsProviderUtil.FriendStatus.NOT_ELIGIBLE;
	}
	
	/***
	 * Determines whether setting a corresponding contact as a
	 * BN friend is denied.
	 * 
	 * @return True if the friend request is denied; otherwise, false.
	 */
	public boolean isInviteDenied() {
		return friendStatus == ContactsProviderUtil.FriendStatus.INVITE_DENIED;
	}
	
	/***
	 * Determines whether the current contact attempts to set to BN friend failed
	 * by determine the cloud error code, if any.
	 * 
	 * @return True if an error occurs; false otherwise.
	 */
	public boolean isCloudError() {
		return !TextUtils.isEmpty(cloudError);
	}
}

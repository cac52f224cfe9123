package com.bn.nook.social.contacts.model;

public enum ContactStatus {
	
	/** No special status. */
	NONE, 
	
	/** Current contact is also a registered BN user. */
	REGISTERED_USER, 
	
	/** Email address for current contact is duplicated. */
	DUPLICATE, 
	
	/** Current contact doesn't have any email addresses. */
	NO_EMAILS 
}

/*
 * Contact data that also carries a Facebook id; the boxed contact id is unboxed, so a null one
 * throws.
 */
package com.bn.nook.social.contacts.model;

import com.bn.nook.model.ContactData;

public class FacebookData extends ContactData{
	
	private String facebookId;
	
	public FacebookData(Long contactID, String displayName, String facebookId) {
		super(contactID.longValue(), displayName);
		
		this.facebookId = facebookId;
	}

	@Override
	public String getFacebookId() {
		return facebookId;
	}
}

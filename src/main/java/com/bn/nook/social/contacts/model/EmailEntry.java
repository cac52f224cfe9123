/*
 * Holds one email row of a contact as an Entry of the email item type; updates mark the entry as
 * changed only when a value really differs.
 */
package com.bn.nook.social.contacts.model;

import android.provider.ContactsContract.CommonDataKinds.Email;

public class EmailEntry extends Entry {

	public String email = "";
	public boolean isPrimary;

	public EmailEntry() {
		super(Email.CONTENT_ITEM_TYPE, 0);
	}
	
	public EmailEntry(long dataId, String data, boolean primary) {
		super(Email.CONTENT_ITEM_TYPE, dataId);
		email = (data != null) ? data : email;
		isPrimary = primary;
	}
	
	public EmailEntry(String data, boolean primary) {
		this(0, data, primary);
	}
	
	public void updateValue(String columnName, String value) {
		// Other column names are ignored; an address differing only in letter case counts as
		// unchanged, and a null value throws.
		if (Email.ADDRESS.equalsIgnoreCase(columnName) && !value.equalsIgnoreCase(email)) {
			email = value;
			isMarkedAsChanged = true;
		}
	}
	
	public void setPrimary(boolean primary) {
		if (isPrimary != primary) {
			isPrimary = primary;
			isMarkedAsChanged = true;
		}
	}

	@Override
	public String toString() {
		return "{email="+email+
			   ", isPrimary="+isPrimary+
			   ", isMarkedAsDeleted="+isMarkedAsDeleted+
			   ", isMarkedAsChanged="+isMarkedAsChanged+"}";
	}
}

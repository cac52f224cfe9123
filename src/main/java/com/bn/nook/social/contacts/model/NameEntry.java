/*
 * Holds a contact's structured name row as an Entry, with each name part defaulting to empty
 * rather than null and edits marking the entry changed only on a real difference.
 */
package com.bn.nook.social.contacts.model;

import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class NameEntry extends Entry {

	public String firstName = "";
	public String lastName = "";
	public String displayName = "";

	public NameEntry() {
		super(StructuredName.CONTENT_ITEM_TYPE, 0);
	}
	
	public NameEntry(long dataId, String firstName, String lastName, 
			String displayName) {
		super(StructuredName.CONTENT_ITEM_TYPE, dataId);
		this.firstName = firstName != null ? firstName : this.firstName;
		this.lastName = lastName != null ? lastName : this.lastName;
		this.displayName = displayName != null ? displayName : this.displayName;
	}

	public NameEntry(String firstName, String lastName) {
	    // Display name starts empty here, and the zero id makes the entry count as new.
	    this(0, firstName, lastName, "");
	}
	
	public void updateValue(String columnName, String value) {
		// Column names match case-insensitively and unknown ones are ignored; values compare
		// case-sensitively, so "ann" replacing "Ann" counts as a change, and a null value throws.
		if (StructuredName.GIVEN_NAME.equalsIgnoreCase(columnName)) {
			if (!value.equals(firstName)) {
				firstName = value;
				isMarkedAsChanged = true;
			}
		} else if (StructuredName.FAMILY_NAME.equalsIgnoreCase(columnName)) {
			if (!value.equals(lastName)) {
				lastName = value;
				isMarkedAsChanged = true;
			}
		} else if (StructuredName.DISPLAY_NAME.equalsIgnoreCase(columnName)) {
			if (!value.equals(displayName)) {
			    displayName = value;
			    isMarkedAsChanged = true;
			}
		}
	}

	@Override
	public String toString() {
		return "{firstName="+firstName+
			   ", lastName="+lastName+
			   ", displayName="+displayName+
			   ", isMarkedAsDeleted="+isMarkedAsDeleted+
			   ", isMarkedAsChanged="+isMarkedAsChanged+"}";
	}
}

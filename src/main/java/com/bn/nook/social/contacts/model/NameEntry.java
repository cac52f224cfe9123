package com.bn.nook.social.contacts.model;

public class NameEntry extends Entry {

	public String firstName = "";
	public String lastName = "";
	public String displayName = "";

	public NameEntry() {
		super("vnd.android.cursor.item/name", 0);
	}
	
	public NameEntry(long dataId, String firstName, String lastName, 
			String displayName) {
		super("vnd.android.cursor.item/name", dataId);
		this.firstName = firstName != null ? firstName : this.firstName;
		this.lastName = lastName != null ? lastName : this.lastName;
		this.displayName = displayName != null ? displayName : this.displayName;
	}

	public NameEntry(String firstName, String lastName) {
	    this(0, firstName, lastName, "");
	}
	
	public void updateValue(String columnName, String value) {
		if ("data2".equalsIgnoreCase(columnName)) {
			if (!value.equals(firstName)) {
				firstName = value;
				isMarkedAsChanged = true;
			}
		} else if ("data3".equalsIgnoreCase(columnName)) {
			if (!value.equals(lastName)) {
				lastName = value;
				isMarkedAsChanged = true;
			}
		} else if ("data1".equalsIgnoreCase(columnName)) {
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

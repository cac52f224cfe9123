/*
 * Base for a contact's data rows, holding row id, item type and change and delete marks.
 */
package com.bn.nook.social.contacts.model;

public abstract class Entry {
	public long dataId;
	public String type;
	boolean isMarkedAsChanged;
	boolean isMarkedAsDeleted;

	protected Entry(String type) {
		this.type = type;
	}
	
	protected Entry(String type, long dataId) {
		this(type);
		this.dataId = dataId;
	}
	
	public boolean isNew() {
		// Zero, which the no-id constructors pass, or any negative id counts as new.
		return dataId <= 0;
	}
	
	public boolean isMarkedAsChanged() {
		return isMarkedAsChanged;
	}
	
	public boolean isMarkedAsDeleted() {
		return isMarkedAsDeleted;
	}
	
	public void markAsDeleted() {
		isMarkedAsDeleted = true;
	}
}

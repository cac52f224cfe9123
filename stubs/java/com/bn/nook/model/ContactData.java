/*
 * Stand-in for the device platform library's ContactData: a recipient shown in the e-mail
 * recipient grid, made from a contact id and display name or from a full name and e-mail.
 */
package com.bn.nook.model;

public class ContactData {

    private final String mFullName;

    public ContactData(long contactId, String displayName) {
        mFullName = displayName;
    }

    public ContactData(String fullName, String email) {
        mFullName = fullName;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getFacebookId() {
        return null;
    }
}

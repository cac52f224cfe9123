/*
 * Stand-in for the device's sign-in service: the signed-in user's account record.
 */
package com.bn.authentication;

public class UserData {

    private final long mAccountId;
    private final String mEmail;
    private final String mFirstName;
    private final String mLastName;

    public UserData(long accountId, String email, String firstName, String lastName) {
        mAccountId = accountId;
        mEmail = email;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public long getAccountID() {
        return mAccountId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}

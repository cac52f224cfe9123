/*
 * Stand-in for the device platform library's Contact: one row of the social contacts table.
 * An unset account id is -1 ("no account").
 */
package com.bn.nook.db;

public class Contact {

    private long mId;
    private long mBnAccountId = -1;
    private String mDisplayName;
    private String mPhotoUrl;

    public void setId(long id) {
        mId = id;
    }

    public void setBnAccountId(long bnAccountId) {
        mBnAccountId = bnAccountId;
    }

    public long getBnAccountId() {
        return mBnAccountId;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setPhotoUrl(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }
}

/*
 * Stand-in for the device platform library's ContactInfo: what a ContactView shows (the
 * contact's picture URL).
 */
package com.bn.nook.model;

public class ContactInfo {

    private String mPictureUrl;

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public static class Builder {

        private final ContactInfo mInfo = new ContactInfo();

        public Builder pictureUrl(String url) {
            mInfo.mPictureUrl = url;
            return this;
        }

        public ContactInfo create() {
            return mInfo;
        }
    }
}

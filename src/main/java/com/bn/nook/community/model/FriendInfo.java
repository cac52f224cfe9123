/*
 * Extends Contact with a friend email and is built only through Builder, since the constructor is
 * private. Each Builder creates one FriendInfo up front, its setters write straight into it, and
 * create returns that same instance, so setters called after create, or a second create, change
 * and share the one object.
 */
package com.bn.nook.community.model;

import com.bn.nook.db.Contact;

public class FriendInfo extends Contact {
	private static final String LOG_TAG = FriendInfo.class.getSimpleName();

	private FriendInfo() {
	};

	private String friendEmail;

	public String getFriendEmail() {
		return friendEmail;
	}

	public void setFriendEmail(String friendEmail) {
		this.friendEmail = friendEmail;
	}

	public static class Builder {
		private FriendInfo friendInfo = null;

		public Builder() {
			friendInfo = new FriendInfo();
		}

		public Builder id(long id) {
			friendInfo.setId(id);
			return this;
		}

		public Builder bnAccountId(long bnAccountId) {
			friendInfo.setBnAccountId(bnAccountId);
			return this;
		}

		public Builder friendEmail(String friendEmail) {
			friendInfo.setFriendEmail(friendEmail);
			return this;
		}

		public Builder displayName(String displayName) {
			friendInfo.setDisplayName(displayName);
			return this;
		}

		public Builder photoUrl(String photoUrl) {
			friendInfo.setPhotoUrl(photoUrl);
			return this;
		}

		public FriendInfo create() {
			return friendInfo;
		}
	}

}

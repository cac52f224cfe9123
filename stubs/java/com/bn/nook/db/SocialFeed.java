/*
 * Stand-in for the device platform library's SocialFeed: the URIs of the device's social-feed cache
 * (served by com.bn.nook.device.SocialFeedProvider) and the feed types, whose numbers are the
 * cloud's SocialFeedTypeV2 numbers.
 */
package com.bn.nook.db;

import android.net.Uri;

import com.bn.gpb.community.SocialActivity.SocialFeedTypeV2;

public class SocialFeed {

    /** The table as the app reads and writes it; every change notifies this URI. */
    public static final Uri CONTENT_URI_CLIENT = Uri.parse("content://com.bn.nook.socialfeed/client");
    /** The same table for the sync side (writes here are not client edits). */
    public static final Uri CONTENT_URI_SYNC_IN = Uri.parse("content://com.bn.nook.socialfeed/sync_in");

    public static class FeedType {
        public static final int RECOMMEND_PUBLIC = SocialFeedTypeV2.RECOMMEND_PUBLIC_VALUE;
        public static final int RECOMMEND_TO_YOU = SocialFeedTypeV2.RECOMMEND_TO_YOU_VALUE;
        public static final int FACEBOOK_LIKE = SocialFeedTypeV2.FACEBOOK_LIKE_VALUE;
        public static final int FACEBOOK_LIKE_EXTERNAL = SocialFeedTypeV2.FACEBOOK_LIKE_EXTERNAL_VALUE;
        public static final int RATE = SocialFeedTypeV2.RATE_VALUE;
        public static final int REVIEW = SocialFeedTypeV2.REVIEW_VALUE;
        public static final int SHARE_QUOTE_PUBLIC = SocialFeedTypeV2.SHARE_QUOTE_PUBLIC_VALUE;
        public static final int SHARE_QUOTE_TO_YOU = SocialFeedTypeV2.SHARE_QUOTE_TO_YOU_VALUE;
        public static final int SHARE_READING_STATUS = SocialFeedTypeV2.SHARE_READING_STATUS_VALUE;
    }
}

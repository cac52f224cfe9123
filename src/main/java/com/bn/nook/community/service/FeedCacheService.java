package com.bn.nook.community.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.IAuthenticationRequestHandler;
import com.bn.nook.db.SocialFeed;

/**
 * Cache management service for the {@link SocialFeed} module of Community. The service limits
 * the number of feeds persisted in database for both user and friends by deleting the oldest ones.
 */
public class FeedCacheService extends IntentService {
	private static final String TAG = FeedCacheService.class.getSimpleName();
	/**
	 * Applied separately to the user's feeds and to friends' feeds, so up to 100 rows in total
	 * remain.
	 */
	private static final int MAX_FEED_SIZE = 50; // max # of feeds to keep

	/** Constructor */
	public FeedCacheService() {
		super(TAG);
	}

	/**
	 * Not used
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Perform cache size limit on the feeds stored in local database.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, so the database work stays off the main thread.
		limitCacheSize(getApplicationContext());
		stopSelf();
	}

	/**
	 * Limit cache size for both the logged in user's own feed and her friends' feeds
	 * 
	 * @param ctx context used for authentication and content resolver access
	 */
	public static void limitCacheSize(Context ctx) {
		// Account ID is read fresh here rather than from CommunityApplication's cached value.
		IAuthenticationRequestHandler auth = AuthenticationManager.getAuthenticationManager(ctx);
		long accountId = auth.getUserData().getAccountID();
		// delete older feeds
		limitCacheSize(ctx.getContentResolver(), accountId, true);
		// delete older friend's retrieved feeds
		limitCacheSize(ctx.getContentResolver(), accountId, false);
	}

	/**
	 * Deletes the earliest records in the table when there are more than {@link FeedCacheService#MAX_FEED_SIZE MAX_FEED_SIZE}
	 * records of feeds for the user. This prevents keeping unlimited feeds in database that may
	 * cause application slowness over prolonged period of usage time.
	 */
	private static void limitCacheSize(ContentResolver cr, long accountId, boolean isUserCache) {
		// Oldest first, so deleting from the start keeps the newest MAX_FEED_SIZE rows. Rows are
		// read through CONTENT_URI_CLIENT but deleted through CONTENT_URI_SYNC_IN.
		Cursor c = cr.query(SocialFeed.CONTENT_URI_CLIENT, new String[] { "_id" }, (isUserCache ? "feed_account_id=" + accountId : "feed_account_id<>" + accountId), null,
				"feed_post_timestamp ASC");
		// Zero or negative when 50 or fewer rows exist, and then nothing is deleted. For example,
		// 63 rows gives 13 deletions.
		int countToRemove = c.getCount() - MAX_FEED_SIZE;
		while (c.moveToNext() && countToRemove > 0) {
			long id = c.getLong(c.getColumnIndexOrThrow("_id"));
			// One delete per row, by _id.
			cr.delete(SocialFeed.CONTENT_URI_SYNC_IN, "_id=" + id, null);
			--countToRemove;
		}
		c.close();
	}

}

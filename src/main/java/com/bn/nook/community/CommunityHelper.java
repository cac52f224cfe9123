/*
 * Connects the community cloud services to the local content-provider cache used for book lending
 * discovery. Static factory methods build BnCloudRequest objects by serializing GPB request
 * messages. Nested abstract callback handlers turn each reply into either a handleError call or a
 * handleResults call with the parsed data, both supplied by subclasses. Four of those handlers
 * extend a private base that holds a partial wake lock for the whole callback and catches anything
 * thrown; the other two implement the cloud callback interface directly and get neither. The
 * populate methods write parsed results into CommunityProvider tables through bulk inserts, using
 * row maps built by private prepare helpers, and destroyCache empties all four of those tables.
 */
package com.bn.nook.community;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore$Docs;
import android.text.TextUtils;
import android.util.Log;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequest.Protocol;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudStreamCallbackHandler;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.community.DiscoverLendable.DiscoverBooksByFriendRequestV1;
import com.bn.gpb.community.DiscoverLendable.DiscoverBooksByFriendResponseV1;
import com.bn.gpb.community.DiscoverLendable.DiscoverLendableBookInfoV1;
import com.bn.gpb.community.DiscoverLendable.GetDiscoverableBooksRequestV1;
import com.bn.gpb.community.DiscoverLendable.GetDiscoverableBooksResponseV1;
import com.bn.gpb.community.DiscoverLendable.LenderDiscoverableBookV1;
import com.bn.gpb.community.DiscoverLendable.SetDiscoverPrivacyOptionRequestV1;
import com.bn.gpb.community.DiscoverLendable.SetDiscoverPrivacyOptionResponseV1;
import com.bn.gpb.community.DiscoverLendable.SetDiscoverPrivacyOptionStatusV1;
import com.bn.gpb.community.DiscoverLendable.UpdateDiscoverableBookStatusRequestV1;
import com.bn.gpb.community.DiscoverLendable.UpdateDiscoverableBookStatusResponseV1;
import com.bn.gpb.community.DiscoverLendable.UpdateDiscoverableBookStatusV1;
import com.bn.gpb.community.SocialActivity;
import com.bn.gpb.community.SocialActivity.SocialUserActivityRequestV1;
import com.bn.gpb.community.SocialActivity.SocialUserActivityResponseV1;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBookInfoV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBookListV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBooksByBookRequestV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBooksByBookResponseV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableContactInfoV2;
import com.bn.nook.community.core.CommunityApplication;
import com.bn.nook.community.model.PrivacyInfo;
import com.bn.nook.community.provider.CommunityProvider;
import com.bn.nook.social.common.SocialUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so the class holds no instance state; the only value shared between
 * calls is the lazily created PowerManager.
 */
public class CommunityHelper {

    /**
     * Used both as the log tag and as the tag of every wake lock created in the callback base
     * class.
     */
    private static final String TAG = CommunityHelper.class.getSimpleName();

    /**
     * Stays null until the first callback through CloudStreamCallbackHandler creates it. It is
     * then reused by every later callback from any subclass.
     */
    private static PowerManager sPowerManager = null;

    /**
     * Template for the handlers that need a wake lock. handle is final, so subclasses can only
     * supply handleCloudResponse, and every callback they receive runs inside the wake lock and
     * the catch-all.
     */
    private static abstract class CloudStreamCallbackHandler implements IBnCloudStreamCallbackHandler {
        
        @Override
        public final void handle(BnCloudRequestStatus status, InputStream responseStream, byte[] errorBuf) {

            // Hold a partial wake lock while the response is handled
            if (sPowerManager == null) {
                // The context comes from CommunityApplication because the callback receives none
                // from its caller.
                sPowerManager = (PowerManager) CommunityApplication.getContext().getSystemService(Context.POWER_SERVICE);
            }
            // A new lock is created per callback, so overlapping callbacks each hold and release
            // their own. acquire() without a timeout means only the release in finally ends it.
            WakeLock wakelock = sPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakelock.acquire();
            
            // Handle the response; nothing thrown by it escapes
            try {                
                // Any exception or error from the subclass is logged here and goes no further,
                // including a runtime exception thrown by handleResults or handleError, so the
                // thread that delivered the callback never sees it.
                handleCloudResponse(status, responseStream, errorBuf);
                
            } catch (Throwable t) {
                Log.e(TAG, "Throwable thrown by handleBnCloudResponse: " + t);
            } finally {
                // Runs on every path, including after a caught Throwable; without it the lock
                // created above would stay held.
                wakelock.release();
            }
        }
        
        /**
         * Each subclass below implements this in the same order: check the transport status, then
         * errorBuf, then parse the stream.
         */
        public abstract void handleCloudResponse(BnCloudRequestStatus status, InputStream responseStream, byte[] errorBuf);
    }
    
    /**
     * Writes one FRIEND_BOOKS row per book in a single bulk insert, without deleting earlier rows
     * first. books must be non-null, and an empty list leads to a bulk insert of an empty array.
     * Every row gets the same totalCount, so a page of 10 books from a reply whose total is 25
     * yields 10 rows, each with total_count 25.
     */
    public static void populateFriendBooksInDatabase(Context context, long friendId, List<DiscoverLendableBookInfoV1> books, int totalCount) {
        
        int count = books.size();
        // Captured once before the loop, so every row of this batch carries an identical
        // record_added_timestamp.
        final long timestampMS = System.currentTimeMillis();
        final ContentResolver resolver = context.getContentResolver();
     
        ContentValues[] values = new ContentValues[count];
        
        for (int i = 0; i < count; i++) {
            DiscoverLendableBookInfoV1 book = books.get(i);
            values[i] = prepareCloudFriendBooksValues(friendId, book.getEan(), book.getTitle(), book.getAuthor(), book.getImageUrl(), totalCount, timestampMS);
        }
        resolver.bulkInsert(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, values);
    }

    /**
     * Fills two tables from one search reply. Inside the loop, each book's contacts are
     * bulk-inserted into BOOK_FRIENDS right away, and after the loop all books go into BOOKS at
     * once. For two books with 3 and 1 contacts, this runs friend inserts of 3 rows and then 1
     * row, then one book insert of 2 rows with friends_count 3 and 1. A null or empty list writes
     * nothing.
     */
    public static void populateBooksViewDatabase(Context context, List<DiscoverLendableBookListV2> books) {
        if(books == null || books.size() == 0) {
            return;
        }
        
        final ContentResolver resolver = context.getContentResolver();
        
        int bookCount = books.size();
        ContentValues[] values = new ContentValues[bookCount];
        
        for (int i = 0; i < bookCount; i++) {
            DiscoverLendableBookListV2 discoverLendableBookListV2 = books.get(i);
            DiscoverLendableBookInfoV2 book = discoverLendableBookListV2.getBookInfo();
            List<DiscoverLendableContactInfoV2> contactInfoList = discoverLendableBookListV2.getContactsList();
            
            // The number of contacts becomes the book's friends_count, so the stored count always
            // equals the number of friend rows inserted for that book in this call.
            int friendCount = contactInfoList.size();
            values[i] = prepareCloudBookValues(book.getEan(), book.getImageUrl(), book.getTitle(), book.getAuthor(), friendCount);
            
            ContentValues[] friendValues = new ContentValues[friendCount];
            
            for(int j = 0; j < friendCount; j++) {
                DiscoverLendableContactInfoV2 contactInfo = contactInfoList.get(j);
                // Each friend row stores the book's ean in book_ean, which ties it to the BOOKS
                // row keyed by that same ean in _id.
                friendValues[j] =  prepareCloudBookFriendsValues(contactInfo.getAccountId(), contactInfo.getProfileUrl(), contactInfo.getFirstName(), contactInfo.getLastName(), contactInfo.getEmail(), book.getEan());
            }
            
            // Runs once per book even when it has no contacts; in that case an empty array is
            // passed.
            resolver.bulkInsert(CommunityProvider.BOOK_FRIENDS_CONTENT_URI, friendValues);
        }
        
        // Book rows are inserted only after all friend rows. If a friend insert throws, no book
        // rows from this call are written.
        resolver.bulkInsert(CommunityProvider.BOOKS_CONTENT_URI, values);
    }
    
    /**
     * Builds a BOOK_FRIENDS row. display_name is built by SocialUtil from the first and last
     * names, and the raw name parts are also stored in their own columns.
     */
    private static ContentValues  prepareCloudBookFriendsValues(long friendAccountId, String friendPhoto, String friendFirstName, 
            String friendLastName, String friendEmail, String bookEan){
        ContentValues cv = new ContentValues();
        cv.put("account_id", Long.valueOf(friendAccountId));
        cv.put("photo", friendPhoto);
        cv.put("display_name", SocialUtil.buildDisplayName(friendFirstName, friendLastName));
        cv.put("first_name", friendFirstName);
        cv.put("last_name", friendLastName);
        cv.put("email", friendEmail);
        cv.put("book_ean", bookEan);
        return cv;
    }
    
    /**
     * Builds a BOOKS row, using the book's ean as _id.
     */
    private static ContentValues  prepareCloudBookValues(String bookEan, String imageUrl, String title, String author, int count){
        ContentValues cv = new ContentValues();
        cv.put("_id", bookEan);
        cv.put("cover_url", imageUrl);
        cv.put("title", title);
        cv.put("author", author);
        cv.put("friends_count", Integer.valueOf(count));
        return cv;
    }
    
    /**
     * Builds a SETTINGS row keyed by ean as _id. Its cover, title and author are whatever the
     * caller passes; populatePrivacySettingsDatabase passes values read from the local locker, not
     * from the cloud reply.
     */
    private static ContentValues  prepareCloudPrivacySettingsValues(String bookEan, String title, String author, String imageUrl, boolean status){
        ContentValues cv = new ContentValues();
        cv.put("_id", bookEan);
        cv.put("cover_url", imageUrl);
        cv.put("title", title);
        cv.put("author", author);
        cv.put("privacy_status", Boolean.valueOf(status));
        return cv;
    }
    
    /**
     * Builds a FRIEND_BOOKS row. Unlike the other tables, the ean goes in an ean column rather
     * than _id, and the owning friend goes in friend_account_id.
     */
    private static ContentValues  prepareCloudFriendBooksValues(long friendAccountId, String bookEan, String title, String author, String image, int totalCount, long timestampMS){
        ContentValues cv = new ContentValues();
        cv.put("friend_account_id", Long.valueOf(friendAccountId));
        cv.put("ean", bookEan);
        cv.put("cover_url", image);
        cv.put("title", title);
        cv.put("author", author);
        cv.put("total_count", Integer.valueOf(totalCount));
        cv.put("record_added_timestamp", Long.valueOf(timestampMS));
        return cv;
    }
    
    /**
     * Joins the cloud's list of the user's lendable books with local locker metadata and
     * bulk-inserts one SETTINGS row per book that resolves. A book whose ean is empty, or matches
     * zero or several locker entries, is logged and skipped, so three books with one unmatched
     * produce two rows. A null or empty list, or one where no book resolves, writes nothing.
     */
    public static void populatePrivacySettingsDatabase(Context context, List<LenderDiscoverableBookV1> books) {
        
        if (books == null || books.size() == 0)
            return;
        
        List<ContentValues> cvList = new ArrayList<ContentValues>();
       
        for (LenderDiscoverableBookV1 book : books) {
            PrivacyInfo info = findLockerPrivacyInfo(context, book.getEan());
            if (info == null) {
                
                Log.e(TAG, "populatePrivacySettingsDatabase(): exactly one item not found in locker -- ean: " 
                                        + book.getEan());
                continue;
            }
            
            // The cloud's book.getStatus() becomes privacy_status, while title, author and
            // thumbnail come from the locker lookup.
            ContentValues bookValues = prepareCloudPrivacySettingsValues(book.getEan(), info.title, info.author, info.thumbUrl, book.getStatus());
            cvList.add(bookValues);
        }
            
        int bookCount = cvList.size();
            
        // Skips the bulk insert entirely when every book was skipped.
        if(bookCount > 0){
            ContentValues[] values = new ContentValues[bookCount];
            // toArray fills the pre-sized array in list order.
            context.getContentResolver().bulkInsert(CommunityProvider.SETTINGS_CONTENT_URI, cvList.toArray(values));
        }
            
    }

    /**
     * Projection for the locker query; only title, authors and thumb_image are read back.
     */
    private static final String[] PRIVACY_SETTINGS_MEDIA = {
            "_id",
            "ean",
            "title",
            "authors",
            "thumb_image" };

    /**
     * Looks up one product by ean in the internal docs store and returns its title, authors and
     * thumbnail as a PrivacyInfo. Returns null for a null or empty ean, a null cursor, or any
     * match count other than exactly one.
     */
    private static PrivacyInfo findLockerPrivacyInfo(Context context, String ean) {
        
        if (TextUtils.isEmpty(ean)) {
            return null;
        }
        
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(MediaStore$Docs.Products.INTERNAL_CONTENT_URI,
                    PRIVACY_SETTINGS_MEDIA,
                    "ean=?",
                    new String[] { ean }, null);

            // getCount() != 1 rejects both no match and duplicate rows for the same ean, so an
            // ambiguous ean is treated the same as a missing one.
            if (c == null || c.getCount() != 1 || !c.moveToFirst()) {
                return null;
            }
            
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the
            // cursor; the finally block still closes the cursor in that case.
            String title = c.getString(c.getColumnIndexOrThrow("title"));
            String author = c.getString(c.getColumnIndexOrThrow("authors"));
            String thumbUrl = c.getString(c.getColumnIndexOrThrow("thumb_image"));
            
            return new PrivacyInfo(ean, title, author, thumbUrl);
        } finally {
            // Closing here covers the early null return as well as any exception thrown while
            // reading.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Empties all four community cache tables by passing a null selection, which deletes every
     * row, and then clears the stored last-update record through SharedPreferencesHelper. The rows
     * are deleted before the record is removed.
     */
    public static void destroyCache(Context context) {

        ContentResolver resolver = context.getContentResolver();
        
        // delete cache from cp
        resolver.delete(CommunityProvider.BOOKS_CONTENT_URI, null, null);
        resolver.delete(CommunityProvider.BOOK_FRIENDS_CONTENT_URI, null, null);
        resolver.delete(CommunityProvider.FRIEND_BOOKS_CONTENT_URI, null, null);
        resolver.delete(CommunityProvider.SETTINGS_CONTENT_URI, null, null);

        // delete last update info of cp cache
        SharedPreferencesHelper.removeLastUpdate(context);
    }
    
    /**
     * Builds the SetDiscoverPrivacyOption request, sending isPrivate as the message's value field.
     * SetPrivacyCallbackHandler parses the matching response type.
     */
    public static BnCloudRequest createUpdatePrivacyRequest(boolean isPrivate){
        
        SetDiscoverPrivacyOptionRequestV1.Builder requestBuilder = SetDiscoverPrivacyOptionRequestV1.newBuilder();
        requestBuilder.setNookFriendVersion(true);
        requestBuilder.setValue(isPrivate);

        SetDiscoverPrivacyOptionRequestV1 reqSetDiscoverPrivacyOption = requestBuilder.build();
        // Every factory method here builds its request the same way: GPB protocol, a command name,
        // a version string, the serialized message bytes, then the same 60 and HIGH priority.
        return new BnCloudRequest(Protocol.GPB, "SetDiscoverPrivacyOption", "1",
                reqSetDiscoverPrivacyOption.toByteArray(), 60, BnCloudRequest.Priority.HIGH);
    }

    
    /**
     * Changes only privacy_status of the SETTINGS row whose _id equals the ean. It is an update,
     * not an insert, so it relies on a row already written by populatePrivacySettingsDatabase.
     */
    public static void updatePrivacySettings(Context context, String ean, boolean status) {
        ContentResolver r = context.getContentResolver();
        // String.valueOf turns a null ean into the text "null" instead of throwing.
        r.update(CommunityProvider.SETTINGS_CONTENT_URI, preparePrivacySettingValues(status), "_id=?", new String[] { String.valueOf(ean) });
    }

    /**
     * Holds only privacy_status, so an update with these values leaves cover, title and author
     * untouched.
     */
    public static ContentValues preparePrivacySettingValues(boolean status) {
        ContentValues cv = new ContentValues();
        cv.put("privacy_status", Boolean.valueOf(status));
        return cv;
    }
    
    /**
     * Asks for the user's own discoverable books. GetBookStatusCallbackHandler parses the matching
     * response, which carries both the account-wide privacy option and the book list.
     */
    public static BnCloudRequest createBookStatusRequest(){
        
        GetDiscoverableBooksRequestV1.Builder requestBuilder = GetDiscoverableBooksRequestV1.newBuilder();
        requestBuilder.setNookFriendVersion(true);
        
        GetDiscoverableBooksRequestV1 reqGetDiscoverableBooks = requestBuilder.build();
        return new BnCloudRequest(Protocol.GPB, "GetDiscoverableBooks", "1",
                reqGetDiscoverableBooks.toByteArray(), 60, BnCloudRequest.Priority.HIGH);
    }
    /**
     * Sets whether one book, identified by ean, is visible to others.
     * UpdateBookStatusCallbackHandler parses the matching response type.
     */
    public static BnCloudRequest createUpdateBookStatusRequest(String ean, boolean isVisibleToOthers){
        
        UpdateDiscoverableBookStatusRequestV1.Builder requestBuilder = UpdateDiscoverableBookStatusRequestV1.newBuilder();
        
        requestBuilder.setEan(ean);
        requestBuilder.setStatus(isVisibleToOthers);
        
        UpdateDiscoverableBookStatusRequestV1 reqUpdateDiscoverableBookStatus = requestBuilder.build();

        return new BnCloudRequest(Protocol.GPB, "UpdateDiscoverableBookStatus", "1",
                reqUpdateDiscoverableBookStatus.toByteArray(), 60, BnCloudRequest.Priority.HIGH);
    }

    /**
     * Requests a friend's lendable books, passing offset and limit through unchanged.
     * GetFriendBooksCallbackHandler parses the reply, which also carries a total count.
     */
    public static BnCloudRequest createFetchFriendBooksRequest(long friendAccountId, int offset, int limit) {
        
        DiscoverBooksByFriendRequestV1.Builder requestBuilder = DiscoverBooksByFriendRequestV1.newBuilder();
        requestBuilder.setFriendAccountId(friendAccountId);
        requestBuilder.setOffset(offset); // offset in the list 
        requestBuilder.setLimit(limit);
        
        DiscoverBooksByFriendRequestV1 reqDiscoverBooksByFriend = requestBuilder.build();
        return new BnCloudRequest(Protocol.GPB, "DiscoverBooksByFriend", "1", 
                reqDiscoverBooksByFriend.toByteArray(), 60, BnCloudRequest.Priority.HIGH);
    }
    
    /**
     * Searches books through the V2 message, which is why the version argument is "2" where the V1
     * requests pass "1". GetBooksCallbackHandler parses the V2 reply.
     */
    public static BnCloudRequest createFetchBooksRequest(String searchTerm, int offset, int limit) {
        
        DiscoverLendableBooksByBookRequestV2.Builder requestBuilder = DiscoverLendableBooksByBookRequestV2.newBuilder();
        requestBuilder.setSearchTerm(searchTerm);
        requestBuilder.setOffset(offset); // offset in the list 
        requestBuilder.setLimit(limit);
        
        DiscoverLendableBooksByBookRequestV2 reqDiscoverLendableBooksByBook = requestBuilder.build();
        return new BnCloudRequest(Protocol.GPB, "DiscoverLendableBooksByBook", "2", 
                reqDiscoverLendableBooksByBook.toByteArray(), 60, BnCloudRequest.Priority.HIGH);
    }
    
   
    /**
     * Sends a SocialUserActivityRequestV1 with no fields set. GetProfileInfoCallbackHandler parses
     * the reply.
     */
    public static BnCloudRequest createProfileInfoRequest() {
        SocialUserActivityRequestV1.Builder requestBuilder = SocialUserActivityRequestV1.newBuilder();
        SocialUserActivityRequestV1 reqGetSocialUserActivity = requestBuilder.build();
        return new BnCloudRequest(Protocol.GPB, "GetSocialUserActivty", "1",
                reqGetSocialUserActivity.toByteArray(), 60, BnCloudRequest.Priority.HIGH);
        
    }
    
    public static abstract class GetProfileInfoCallbackHandler extends CloudStreamCallbackHandler {

        public GetProfileInfoCallbackHandler() {
        }

        /**
         * Checks in a fixed order: a failed transport status, then a server error buffer, then
         * parsing of the stream. Each failure calls handleError and returns, so handleResults runs
         * only with a parsed result.
         */
        @Override
        public void handleCloudResponse(BnCloudRequestStatus status, InputStream responseStream, byte[] errorBuf) {

            Log.i(TAG, "Received callback for request with ID= " + status.requestId());

            // Handle error, if any
            if (!status.isOk()) {
                Log.e(TAG, "Request execution failed, error code= "
                        + status.errorCode());
                // Only the status is passed on; the error code is logged here but not given to
                // handleError separately.
                handleError(status);
                return;
            }
             
            Log.w(TAG, "GetProfileInfoCallbackHandler, request ID :" +status.requestId());
            // Parse out the response messages.
            GpbCommons.Error error = null;
            SocialUserActivityResponseV1 result = null;
            try {
                //error must be check before parsing out the results
                 
                if (errorBuf != null) {
                    // A non-null errorBuf means the server sent an error even though status.isOk()
                    // is true. The status handed to handleError on this path therefore reports
                    // success, so subclasses cannot tell this case from the others by status
                    // alone.
                    error = GpbCommons.Error.parseFrom(errorBuf);
                    Log.e(TAG, "Request executed, but server returned an error{code= " + error.getErrorCode() + 
                            " text= "  + error.getErrorText() + " desc= " + error.getErrorDesc() + "}");
                    handleError(status);
                    return;
                }
                 
                // An IOException from either parse, of errorBuf above or of the stream here, is
                // caught by the block below.
                result = SocialActivity.SocialUserActivityResponseV1.parseFrom(responseStream);
                
            } catch (IOException e) {
                Log.e(TAG, " GetProfileInfoCallbackHandler In Parsing :"+e.getMessage());
                e.printStackTrace();
                // A parse failure reaches subclasses the same way as a transport failure.
                handleError(status);
                return;
            }
            
            // result is non-null here, because every failing path has already returned.
            handleResults(result);
                       
        }

        public abstract void handleError(final BnCloudRequestStatus status);

        public abstract void handleResults(SocialUserActivityResponseV1 result);

    }
    
    /**
     * Implements the cloud interface directly rather than extending CloudStreamCallbackHandler.
     * Its callback therefore holds no wake lock, and an exception from handleResults or
     * handleError propagates to whoever called handle.
     */
    public static abstract class SetPrivacyCallbackHandler implements IBnCloudStreamCallbackHandler {

        // Parses out the results and handle the results, or the error codes.
        public void handle(BnCloudRequestStatus status,  InputStream responseStream, byte[] errorBuf) {
            
            Log.i(TAG, "Received callback for request with ID= " + status.requestId());
            
            // Handle error, if any
            if (!status.isOk()) {
                Log.e(TAG, "Request execution failed, error code= " + status.errorCode());
                handleError(status);
                return;
            }
             
            Log.w(TAG, "SetPrivacyCallbackHandler, request ID :" +status.requestId());
            // Parse out the response messages.
            GpbCommons.Error error = null;
            SetDiscoverPrivacyOptionResponseV1 result = null;
            try {
                //error must be check before parsing out the results
                
                if (errorBuf != null) {
                    // As in the other handlers, handleError receives a status whose isOk() is true
                    // on this path.
                    error = GpbCommons.Error.parseFrom(errorBuf);
                    Log.e(TAG, "Request executed, but server returned an error{code= " + error.getErrorCode() + 
                            " text= "  + error.getErrorText() + " desc= " + error.getErrorDesc() + "}");
                    handleError(status);
                    return;
                }
                
                result = SetDiscoverPrivacyOptionResponseV1.parseFrom(responseStream);
                
            } catch (IOException e) {
                Log.e(TAG, " In Parsing :"+e.toString());
                e.printStackTrace();
                handleError(status);
                return;
            }
            
            // Reduces the reply to a boolean: true only for SET_DISCOVER_PRIVACY_OPTION_SUCCESS,
            // false for any other status value. A reply that parses but reports failure goes to
            // handleResults(false), not to handleError.
            handleResults(result.getStatus() == SetDiscoverPrivacyOptionStatusV1.SET_DISCOVER_PRIVACY_OPTION_SUCCESS);
                       
        }

        public abstract void handleError(BnCloudRequestStatus status);

        public abstract void handleResults(boolean result);

    }
    
    /**
     * Like SetPrivacyCallbackHandler, it is built directly on the interface, with no wake lock and
     * no catch-all.
     */
    public static abstract class UpdateBookStatusCallbackHandler implements IBnCloudStreamCallbackHandler {

        // Parses out the results and handle the results, or the error codes.
        public void handle(BnCloudRequestStatus status,  InputStream responseStream, byte[] errorBuf) {
            
            Log.i(TAG, "Received callback for request with ID= " + status.requestId());
            
            // Handle error, if any
            if (!status.isOk()) {
                Log.e(TAG, "Request execution failed, error code= " + status.errorCode());
                handleError(status);
                return;
            }
             
            Log.w(TAG, "UpdateBookStatusCallbackHandler, request ID :" +status.requestId());
            // Parse out the response messages.
            GpbCommons.Error error = null;
            UpdateDiscoverableBookStatusResponseV1 result = null;
            try {
                //error must be check before parsing out the results
                
                if (errorBuf != null) {
                    error = GpbCommons.Error.parseFrom(errorBuf);
                    Log.e(TAG, "Request executed, but server returned an error{code= " + error.getErrorCode() + 
                            " text= "  + error.getErrorText() + " desc= " + error.getErrorDesc() + "}");
                    handleError(status);
                    return;
                }
                
                result = UpdateDiscoverableBookStatusResponseV1.parseFrom(responseStream);
                
            } catch (IOException e) {
                Log.e(TAG, " In Parsing :"+e.toString());
                e.printStackTrace();
                handleError(status);
                return;
            }
            // Delivers true only for UPDATE_DISCOVERABLE_BOOK_STATUS_SUCCESS. Any other value
            // reaches handleResults as false rather than going through handleError.
            handleResults(result.getStatus() == UpdateDiscoverableBookStatusV1.UPDATE_DISCOVERABLE_BOOK_STATUS_SUCCESS);
        }

        public abstract void handleError(BnCloudRequestStatus status);

        public abstract void handleResults(boolean result);

    }
    
    /**
     * Parses replies to createBookStatusRequest, running under the base class's wake lock.
     */
    public static abstract class GetBookStatusCallbackHandler extends CloudStreamCallbackHandler {

        public GetBookStatusCallbackHandler() {
        }
    
        @Override
        public void handleCloudResponse(BnCloudRequestStatus status, InputStream responseStream, byte[] errorBuf) {

            Log.i(TAG, "Received callback for request with ID= " + status.requestId());

            // Handle error, if any
            if (!status.isOk()) {
                Log.e(TAG, "Request execution failed, error code= "
                        + status.errorCode());
                handleError(status);
                return;
            }
             
            Log.w(TAG, "GetBookStatusCallbackHandler, request ID :" +status.requestId());
            // Parse out the response messages.
            GpbCommons.Error error = null;
            GetDiscoverableBooksResponseV1 result = null;
            try {
                //error must be check before parsing out the results
                
                if (errorBuf != null) {
                    error = GpbCommons.Error.parseFrom(errorBuf);
                    Log.e(TAG, "Request executed, but server returned an error{code= " + error.getErrorCode() + 
                            " text= "  + error.getErrorText() + " desc= " + error.getErrorDesc() + "}");
                    handleError(status);
                    return;
                }
                
                result = GetDiscoverableBooksResponseV1.parseFrom(responseStream);
                
            } catch (IOException e) {
                Log.e(TAG, " In Parsing :"+e.toString());
                e.printStackTrace();
                handleError(status);
                return;
            }
            // Passes the account-wide discover privacy option and the per-book list separately.
            // The list has the type that populatePrivacySettingsDatabase accepts.
            handleResults( result.getDiscoverPrivacyOption(), result.getBooksList());
        }

        public abstract void handleError(BnCloudRequestStatus status);

        public abstract void handleResults(boolean isDiscoverable, List<LenderDiscoverableBookV1> bookList);

    }

    /**
     * Parses replies to createFetchFriendBooksRequest, running under the base class's wake lock.
     */
    public static abstract class GetFriendBooksCallbackHandler extends CloudStreamCallbackHandler {

        public GetFriendBooksCallbackHandler() {
        }

        @Override
        public void handleCloudResponse(BnCloudRequestStatus status, InputStream responseStream, byte[] errorBuf) {

            Log.i(TAG, "Received callback for request with ID= " + status.requestId());
            
            // Handle error, if any
            if (!status.isOk()) {
                Log.e(TAG, "Request execution failed, error code= " + status.errorCode());
                handleError(status);
                return;
            }
         
            Log.w(TAG, "GetFriendBooksCallbackHandler, request ID :" +status.requestId());
            // Parse out the response messages.
            GpbCommons.Error error = null;
            DiscoverBooksByFriendResponseV1 result = null;
            try {
                //error must be check before parsing out the results
                
                if (errorBuf != null) {
                    error = GpbCommons.Error.parseFrom(errorBuf);
                    Log.e(TAG, "Request executed, but server returned an error{code= " + error.getErrorCode() + 
                            " text= "  + error.getErrorText() + " desc= " + error.getErrorDesc() + "}");
                    handleError(status);
                    return;
                }
                
                result = DiscoverBooksByFriendResponseV1.parseFrom(responseStream);
                
            } catch (IOException e) {
                Log.e(TAG, " GetFriendBooksCallbackHandler In Parsing :"+e.getMessage());
                e.printStackTrace();
                handleError(status);
                return;
            }
            
            // The books list and totalCount match the arguments populateFriendBooksInDatabase
            // takes. That method also needs a friend id, which this reply does not carry, so the
            // subclass must supply it.
            handleResults( result.getBooksList(), result.getTotalCount());
        }
            

        public abstract void handleError(BnCloudRequestStatus status);

        public abstract void handleResults(List<DiscoverLendableBookInfoV1> books, int totalCount);

    }
    
    /**
     * Parses replies to createFetchBooksRequest, running under the base class's wake lock.
     */
    public static abstract class GetBooksCallbackHandler extends CloudStreamCallbackHandler {

        public GetBooksCallbackHandler() {
        }

        @Override
        public void handleCloudResponse(BnCloudRequestStatus status, InputStream responseStream, byte[] errorBuf) {

            Log.i(TAG, "Received callback for request with ID= " + status.requestId());
            
            // Handle error, if any
            if (!status.isOk()) {
                Log.e(TAG, "Request execution failed, error code= " + status.errorCode());
                handleError(status);
                return;
            }
         
            Log.w(TAG, "GetBooksCallbackHandler, request ID :" +status.requestId());
            // Parse out the response messages.
            GpbCommons.Error error = null;
            DiscoverLendableBooksByBookResponseV2 result = null;
            try {
                //error must be check before parsing out the results
                
                if (errorBuf != null) {
                    error = GpbCommons.Error.parseFrom(errorBuf);
                    Log.e(TAG, "Request executed, but server returned an error{code= " + error.getErrorCode() + 
                            " text= "  + error.getErrorText() + " desc= " + error.getErrorDesc() + "}");
                    handleError(status);
                    return;
                }
                
                result = DiscoverLendableBooksByBookResponseV2.parseFrom(responseStream);
                
            } catch (IOException e) {
                Log.e(TAG, " GetBooksCallbackHandler In Parsing :"+e.getMessage());
                e.printStackTrace();
                handleError(status);
                return;
            }
            
            // Each list entry pairs a book with its contacts, the shape populateBooksViewDatabase
            // expects. totalCount is passed on here, but that method takes no count.
            handleResults( result.getBooksList(), result.getTotalCount());
            
        }

        public abstract void handleError(BnCloudRequestStatus status);

        public abstract void handleResults(List<DiscoverLendableBookListV2> books, int totalCount);

    }

}

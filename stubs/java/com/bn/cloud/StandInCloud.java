/*
 * Stand-in for the cloud service behind the cloud request service: parses each command's GPB
 * request, computes the answer from the stand-in world (standin_world.json) and keeps the
 * changes in memory for the run. A command it does not know fails at transport level (status
 * 404); a request it cannot serve is answered with a GpbCommons.Error.
 */
package com.bn.cloud;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.abc.GpbAbcService.BnAccountRequestV1;
import com.bn.gpb.abc.GpbAbcService.BnAccountResponseV1;
import com.bn.gpb.community.CommunityRecommend.CommunityContactV1;
import com.bn.gpb.community.DiscoverLendable.*;
import com.bn.gpb.community.SocialActivity.*;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBookInfoV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBookListV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBooksByBookRequestV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableBooksByBookResponseV2;
import com.bn.gpb.community.v2.DiscoverLendable.DiscoverLendableContactInfoV2;
import com.bn.gpb.productinfo.ProductInfo.ContributorV1;
import com.bn.gpb.productinfo.ProductInfo.ImagePairV1;
import com.bn.gpb.productinfo.ProductInfo.ImageV1;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductTypeV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.nook.model.product.Product;
import com.google.protobuf.MessageLite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StandInCloud {

    /** errorCode 0 = transport OK; then either error (a GpbCommons.Error) or response is set. */
    static class Answer {
        int errorCode;
        byte[] response;
        byte[] error;
    }

    /** A request the cloud cannot serve; answered as a GpbCommons.Error. */
    private static class CloudError extends Exception {
        final String mCode;

        CloudError(String code, String text) {
            super(text);
            mCode = code;
        }
    }

    static synchronized Answer serve(String command, String version, byte[] payload) {
        Answer answer = new Answer();
        try {
            MessageLite response = dispatch(command + "/" + version, payload);
            if (response == null) {
                answer.errorCode = 404;
            } else {
                answer.response = response.toByteArray();
            }
        } catch (CloudError e) {
            answer.error = error(e.mCode, e.getMessage(), command);
        } catch (IOException | JSONException | RuntimeException e) {
            answer.error = error("STANDIN_BAD_REQUEST", "cannot serve " + command, String.valueOf(e));
        }
        return answer;
    }

    private static MessageLite dispatch(String command, byte[] payload) throws IOException, JSONException, CloudError {
        switch (command) {
            case "SetDiscoverPrivacyOption/1":
                return setPrivacyOption(SetDiscoverPrivacyOptionRequestV1.parseFrom(payload));
            case "GetDiscoverableBooks/1":
                GetDiscoverableBooksRequestV1.parseFrom(payload);
                return getDiscoverableBooks();
            case "UpdateDiscoverableBookStatus/1":
                return updateBookStatus(UpdateDiscoverableBookStatusRequestV1.parseFrom(payload));
            case "DiscoverBooksByFriend/1":
                return booksByFriend(DiscoverBooksByFriendRequestV1.parseFrom(payload));
            case "DiscoverLendableBooksByBook/2":
                return booksByBook(DiscoverLendableBooksByBookRequestV2.parseFrom(payload));
            case "GetSocialUserActivty/1":
                SocialUserActivityRequestV1.parseFrom(payload);
                return userActivity();
            case "SendLendRequestToContact/1":
                return sendLendRequest(SendLendRequestToContactRequestV1.parseFrom(payload));
            case "LendRequestAnswer/1":
                return answerLendRequest(LendRequestAnswerRequestV1.parseFrom(payload));
            case "GetBnIdsFromEmails/1":
                return accountsForEmails(BnAccountRequestV1.parseFrom(payload));
            case "GetSocialFeed/1":
                return socialFeed(SocialFeedRequestV2.parseFrom(payload));
            default:
                return null;
        }
    }

    private static byte[] error(String code, String text, String desc) {
        return GpbCommons.Error.newBuilder().setErrorCode(code).setErrorText(text).setErrorDesc(desc)
                .build().toByteArray();
    }

    // ---- commands ----

    private static MessageLite setPrivacyOption(SetDiscoverPrivacyOptionRequestV1 req) throws JSONException {
        account(me()).put("discoverable", req.getValue());
        return SetDiscoverPrivacyOptionResponseV1.newBuilder()
                .setStatus(SetDiscoverPrivacyOptionStatusV1.SET_DISCOVER_PRIVACY_OPTION_SUCCESS).build();
    }

    private static MessageLite getDiscoverableBooks() {
        GetDiscoverableBooksResponseV1.Builder b = GetDiscoverableBooksResponseV1.newBuilder()
                .setDiscoverPrivacyOption(account(me()).optBoolean("discoverable"));
        for (JSONObject copy : items(account(me()).optJSONArray("library"))) {
            if (isLendableCopy(copy)) {
                b.addBooks(LenderDiscoverableBookV1.newBuilder().setEan(copy.optString("ean"))
                        .setStatus(copy.optBoolean("visible")));
            }
        }
        return b.build();
    }

    private static MessageLite updateBookStatus(UpdateDiscoverableBookStatusRequestV1 req) throws JSONException {
        JSONObject copy = copy(me(), req.getEan());
        boolean ok = copy != null && isLendableCopy(copy);
        if (ok) {
            copy.put("visible", req.getStatus());
        }
        return UpdateDiscoverableBookStatusResponseV1.newBuilder().setStatus(ok
                ? UpdateDiscoverableBookStatusV1.UPDATE_DISCOVERABLE_BOOK_STATUS_SUCCESS
                : UpdateDiscoverableBookStatusV1.UPDATE_DISCOVERABLE_BOOK_STATUS_FAILURE).build();
    }

    private static MessageLite booksByFriend(DiscoverBooksByFriendRequestV1 req) throws CloudError {
        if (!friends(me()).contains(req.getFriendAccountId())) {
            throw new CloudError("STANDIN_NOT_FRIEND", "account " + req.getFriendAccountId() + " is not a friend");
        }
        List<JSONObject> books = discoverable(req.getFriendAccountId());
        DiscoverBooksByFriendResponseV1.Builder b = DiscoverBooksByFriendResponseV1.newBuilder()
                .setTotalCount(books.size());
        for (JSONObject p : page(books, req.getOffset(), req.getLimit())) {
            b.addBooks(DiscoverLendableBookInfoV1.newBuilder().setEan(p.optString("ean"))
                    .setTitle(p.optString("title")).setAuthor(p.optString("author"))
                    .setImageUrl(p.optString("cover_url")));
        }
        return b.build();
    }

    /** Friends' discoverable books whose title or author holds the search term, one entry per book. */
    private static MessageLite booksByBook(DiscoverLendableBooksByBookRequestV2 req) {
        String term = req.getSearchTerm().toLowerCase(Locale.ROOT);
        Map<String, DiscoverLendableBookListV2.Builder> byEan = new LinkedHashMap<>();
        for (long friend : friends(me())) {
            JSONObject f = account(friend);
            for (JSONObject p : discoverable(friend)) {
                if (!(p.optString("title") + "\n" + p.optString("author")).toLowerCase(Locale.ROOT).contains(term)) {
                    continue;
                }
                DiscoverLendableBookListV2.Builder book = byEan.get(p.optString("ean"));
                if (book == null) {
                    book = DiscoverLendableBookListV2.newBuilder().setBookInfo(DiscoverLendableBookInfoV2.newBuilder()
                            .setEan(p.optString("ean")).setTitle(p.optString("title"))
                            .setAuthor(p.optString("author")).setImageUrl(p.optString("cover_url")));
                    byEan.put(p.optString("ean"), book);
                }
                book.addContacts(DiscoverLendableContactInfoV2.newBuilder().setAccountId(friend)
                        .setProfileUrl(f.optString("picture_url")).setFirstName(f.optString("first_name"))
                        .setLastName(f.optString("last_name")).setEmail(f.optString("email")));
            }
        }
        List<DiscoverLendableBookListV2.Builder> books = new ArrayList<>(byEan.values());
        books.sort(Comparator.comparing(book -> book.getBookInfo().getTitle()));
        DiscoverLendableBooksByBookResponseV2.Builder b = DiscoverLendableBooksByBookResponseV2.newBuilder()
                .setTotalCount(books.size());
        for (DiscoverLendableBookListV2.Builder book : page(books, req.getOffset(), req.getLimit())) {
            b.addBooks(book);
        }
        return b.build();
    }

    private static MessageLite userActivity() {
        int toFriends = 0, toPublic = 0;
        for (JSONObject item : items(world().optJSONArray("feed"))) {
            if (item.optLong("account_id") == me()) {
                String type = item.optString("type");
                toFriends += type.equals("RECOMMEND_TO_YOU") ? 1 : 0;
                toPublic += type.equals("RECOMMEND_PUBLIC") ? 1 : 0;
            }
        }
        return SocialUserActivityResponseV1.newBuilder().setProfileUrl(account(me()).optString("picture_url"))
                .setRecommendFriend(toFriends).setRecommendPublic(toPublic).build();
    }

    /** The user asks the account with that e-mail to lend them the book; only a friend can be asked. */
    private static MessageLite sendLendRequest(SendLendRequestToContactRequestV1 req) throws JSONException, CloudError {
        JSONObject lender = accountByEmail(req.getEmail());
        if (lender == null) {
            throw new CloudError("STANDIN_NO_ACCOUNT", "no account for " + req.getEmail());
        }
        long lenderId = lender.optLong("account_id");
        if (lenderId == me()) {
            throw new CloudError("CU0046", "lend request to yourself");
        }
        if (!friends(me()).contains(lenderId)) {
            return SendLendRequestToContactResponseV1.newBuilder()
                    .setStatus(SendLendRequestToContactStatusV1.LEND_BOOK_REQUEST_FAILURE).build();
        }
        JSONObject copy = copy(lenderId, req.getEan());
        if (copy == null || !isAvailable(copy)) {
            throw new CloudError("CU0021", "item not lendable");
        }
        JSONArray requests = world().optJSONArray("lend_requests");
        long nextId = 1;
        for (JSONObject r : items(requests)) {
            nextId = Math.max(nextId, r.optLong("id") + 1);
            if (r.optString("ean").equals(req.getEan()) && r.optLong("lender_id") == lenderId
                    && r.optLong("borrower_id") == me() && r.optString("status").equals("REQUESTED")) {
                throw new CloudError("CU0022", "item already requested");
            }
        }
        requests.put(new JSONObject().put("id", nextId).put("ean", req.getEan()).put("lender_id", lenderId)
                .put("borrower_id", me()).put("status", "REQUESTED").put("message", req.getMessage())
                .put("time", System.currentTimeMillis()));
        return SendLendRequestToContactResponseV1.newBuilder()
                .setStatus(SendLendRequestToContactStatusV1.LEND_BOOK_REQUEST_SUCCESS).build();
    }

    /** Accepting offers the lender's copy to the borrower (pending lend / pending borrow). */
    private static MessageLite answerLendRequest(LendRequestAnswerRequestV1 req) throws JSONException, CloudError {
        JSONObject request = null;
        for (JSONObject r : items(world().optJSONArray("lend_requests"))) {
            if (r.optLong("id") == req.getLendRequestId() && r.optLong("lender_id") == me()) {
                request = r;
            }
        }
        if (request == null) {
            return LendRequestAnswerResponseV1.newBuilder()
                    .setStatus(LendRequestAnswerStatusV1.LEND_REQUEST_ANSWER_FAILURE).build();
        }
        if (!request.optString("status").equals("REQUESTED")) {
            throw new CloudError("CU0051", "lend request already replied");
        }
        boolean accept = req.getAnswer() == LendRequestAnswerTypeV1.ACCEPT;
        request.put("status", accept ? "ACCEPTED" : "DECLINED");
        if (accept) {
            copy(me(), request.optString("ean")).put("lending_state", Product.LENDING_STATE_PENDINGLEND);
            account(request.optLong("borrower_id")).optJSONArray("library").put(new JSONObject()
                    .put("ean", request.optString("ean")).put("lendable", false)
                    .put("lending_state", Product.LENDING_STATE_PENDINGBORROW));
        }
        return LendRequestAnswerResponseV1.newBuilder()
                .setStatus(LendRequestAnswerStatusV1.LEND_REQUEST_ANSWER_SUCCESS).build();
    }

    private static MessageLite accountsForEmails(BnAccountRequestV1 req) {
        BnAccountResponseV1.Builder b = BnAccountResponseV1.newBuilder();
        for (String email : req.getEmailList()) {
            JSONObject a = accountByEmail(email);
            if (a != null) {
                b.addResult(GpbCommons.AccountV1.newBuilder().setEmail(a.optString("email").toLowerCase(Locale.ROOT)));
            }
        }
        return b.build();
    }

    /**
     * Feed items the user may see (posted by the user or a friend; private ones only when the user
     * sent or received them), newest first: ALL = friends' items, BY_FRIEND = one poster's, BY_EAN
     * = one book's.
     */
    private static MessageLite socialFeed(SocialFeedRequestV2 req) throws CloudError {
        long me = me();
        Set<Long> circle = friends(me);
        circle.add(me);
        if (req.getRequestType() == SocialFeedRequestTypeV2.BY_FRIEND && !circle.contains(req.getAccountId())) {
            throw new CloudError("STANDIN_NOT_FRIEND", "account " + req.getAccountId() + " is not a friend");
        }
        List<JSONObject> feed = new ArrayList<>();
        for (JSONObject item : items(world().optJSONArray("feed"))) {
            long poster = item.optLong("account_id");
            long receiver = item.optLong("receiver_id");
            if (!circle.contains(poster) || (receiver != 0 && receiver != me && poster != me)) {
                continue;
            }
            SocialFeedRequestTypeV2 type = req.getRequestType();
            if (type == SocialFeedRequestTypeV2.ALL ? poster != me
                    : type == SocialFeedRequestTypeV2.BY_FRIEND ? poster == req.getAccountId()
                    : item.optString("ean").equals(req.getEan())) {
                feed.add(item);
            }
        }
        feed.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("time")).reversed());
        SocialFeedResponseV2.Builder b = SocialFeedResponseV2.newBuilder()
                .setIsMoreDataAvailable(req.getOffset() + req.getLimit() < feed.size());
        for (JSONObject item : page(feed, req.getOffset(), req.getLimit())) {
            SocialFeedInfoV2.Builder info = SocialFeedInfoV2.newBuilder()
                    .setType(SocialFeedTypeV2.valueOf(item.optString("type")))
                    .setText1(item.optString("text1")).setText2(item.optString("text2"))
                    .setRating(SocialFeedRatingV2.forNumber(item.optInt("rating")))
                    .setPercentage(item.optInt("percentage")).setTimestamp(item.optLong("time"))
                    .setAccountInfo(contact(item.optLong("account_id")));
            JSONObject product = product(item.optString("ean"));
            if (product != null) {
                info.setProduct(productV2(product));
            }
            if (item.optLong("receiver_id") != 0) {
                info.setContactInfo(contact(item.optLong("receiver_id")));
            }
            b.addFeeds(info);
        }
        return b.build();
    }

    private static ProductV2 productV2(JSONObject p) {
        String author = p.optString("author");
        int space = author.lastIndexOf(' ');
        return ProductV2.newBuilder().setProductType(ProductTypeV2.forNumber(p.optInt("product_type")))
                .setEan(p.optString("ean")).setSampleEan(p.optString("sample_ean")).addTitles(p.optString("title"))
                .addContributors(ContributorV1.newBuilder().setFirstName(author.substring(0, Math.max(space, 0)))
                        .setLastName(author.substring(space + 1)))
                .setOnlinePrice((float) p.optDouble("price", 0))
                .setImages(ImagePairV1.newBuilder().setSmallImage(ImageV1.newBuilder().setUrl(p.optString("cover_url"))))
                .build();
    }

    private static CommunityContactV1 contact(long accountId) {
        JSONObject a = account(accountId);
        return CommunityContactV1.newBuilder().setAccountId(accountId).setFirstName(a.optString("first_name"))
                .setLastName(a.optString("last_name")).setEmail(a.optString("email"))
                .setFacebookUid(a.optString("facebook_uid")).setPictureUrl(a.optString("picture_url")).build();
    }

    // ---- for the device's own stand-ins (locker, lend-request sync) ----

    /** The user's library, each copy merged with its product (ean, title, author, cover_url, ...). */
    public static synchronized List<JSONObject> userLibrary() throws JSONException {
        List<JSONObject> books = new ArrayList<>();
        for (JSONObject copy : items(account(me()).optJSONArray("library"))) {
            JSONObject book = new JSONObject(product(copy.optString("ean")).toString());
            for (Iterator<String> keys = copy.keys(); keys.hasNext(); ) {
                String key = keys.next();
                book.put(key, copy.opt(key));
            }
            books.add(book);
        }
        return books;
    }

    /** Lend requests sent to the user, each with its product and the borrower's account. */
    public static synchronized List<JSONObject> lendRequestsToUser() throws JSONException {
        List<JSONObject> requests = new ArrayList<>();
        for (JSONObject r : items(world().optJSONArray("lend_requests"))) {
            if (r.optLong("lender_id") == me()) {
                requests.add(new JSONObject(r.toString()).put("product", product(r.optString("ean")))
                        .put("borrower", account(r.optLong("borrower_id"))));
            }
        }
        return requests;
    }

    // ---- the world ----

    private static JSONObject world() {
        return StandInWorld.get();
    }

    private static List<JSONObject> items(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }

    private static <T> List<T> page(List<T> all, int offset, int limit) {
        return all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
    }

    private static long me() {
        return world().optJSONObject("user").optLong("account_id");
    }

    private static JSONObject account(long id) {
        for (JSONObject a : items(world().optJSONArray("accounts"))) {
            if (a.optLong("account_id") == id) {
                return a;
            }
        }
        return null;
    }

    private static JSONObject accountByEmail(String email) {
        for (JSONObject a : items(world().optJSONArray("accounts"))) {
            if (a.optString("email").toLowerCase(Locale.ROOT).equals(email.toLowerCase(Locale.ROOT))) {
                return a;
            }
        }
        return null;
    }

    private static Set<Long> friends(long id) {
        Set<Long> friends = new HashSet<>();
        JSONArray pairs = world().optJSONArray("friendships");
        for (int i = 0; i < pairs.length(); i++) {
            long a = pairs.optJSONArray(i).optLong(0), b = pairs.optJSONArray(i).optLong(1);
            if (a == id || b == id) {
                friends.add(a == id ? b : a);
            }
        }
        return friends;
    }

    private static JSONObject product(String ean) {
        for (JSONObject p : items(world().optJSONArray("products"))) {
            if (p.optString("ean").equals(ean)) {
                return p;
            }
        }
        return null;
    }

    private static JSONObject copy(long accountId, String ean) {
        for (JSONObject c : items(account(accountId).optJSONArray("library"))) {
            if (c.optString("ean").equals(ean)) {
                return c;
            }
        }
        return null;
    }

    /** A lendable book the account owns (not a borrowed one). */
    private static boolean isLendableCopy(JSONObject copy) {
        int state = copy.optInt("lending_state");
        return copy.optBoolean("lendable") && product(copy.optString("ean")).optInt("product_type") == ProductTypeV2.BOOK_VALUE
                && (state == Product.LENDING_STATE_NONE || state == Product.LENDING_STATE_LENT
                        || state == Product.LENDING_STATE_PENDINGLEND || state == Product.LENDING_STATE_NULLIFIED);
    }

    /** A lendable copy that is not lent out at the moment. */
    private static boolean isAvailable(JSONObject copy) {
        int state = copy.optInt("lending_state");
        return isLendableCopy(copy) && (state == Product.LENDING_STATE_NONE || state == Product.LENDING_STATE_NULLIFIED);
    }

    /** The account's lendable, visible, available books, by title; none when its books are private. */
    private static List<JSONObject> discoverable(long accountId) {
        List<JSONObject> books = new ArrayList<>();
        JSONObject a = account(accountId);
        for (JSONObject copy : items(a.optJSONArray("library"))) {
            if (a.optBoolean("discoverable") && copy.optBoolean("visible") && isAvailable(copy)) {
                books.add(product(copy.optString("ean")));
            }
        }
        books.sort(Comparator.comparing((JSONObject p) -> p.optString("title")));
        return books;
    }
}

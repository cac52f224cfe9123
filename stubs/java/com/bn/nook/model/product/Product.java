/*
 * Stand-in for the device platform library's Product: a book of the user's library or of the
 * cloud, with its lending state. The LENDING_STATE_* numbers are the locker's lending_state values.
 */
package com.bn.nook.model.product;

public class Product {

    public static final int LENDING_STATE_NONE = 0;
    public static final int LENDING_STATE_LENT = 1;
    public static final int LENDING_STATE_PENDINGLEND = 2;
    public static final int LENDING_STATE_BORROWED = 3;
    public static final int LENDING_STATE_PENDINGBORROW = 4;
    public static final int LENDING_STATE_PENDINGVIEWED = 5;
    public static final int LENDING_STATE_RETURNED = 6;
    public static final int LENDING_STATE_NULLIFIED = 7;
    public static final int LENDING_STATE_EXPIRED = 8;

    String mEan;
    String mTitle;
    String mAuthor;
    String mThumbImageUri;
    int mProductType;
    int mLendingState = LENDING_STATE_NONE;
    boolean mIsNew;
    boolean mIsSample;

    public String getEan() {
        return mEan;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getThumbImageUri() {
        return mThumbImageUri;
    }

    public int getLendingState() {
        return mLendingState;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isSample() {
        return mIsSample;
    }

    /** Lent out, or a lend offer is waiting for the friend. */
    public boolean isLent() {
        return mLendingState == LENDING_STATE_LENT || mLendingState == LENDING_STATE_PENDINGLEND;
    }

    public boolean isValid() {
        return mEan != null && !mEan.isEmpty();
    }

    @Override
    public String toString() {
        return "Product[ean=" + mEan + ", title=" + mTitle + ", lendingState=" + mLendingState + "]";
    }
}

/*
 * Stand-in for the device platform library's BadgeInfo: what a ProductView shows for a product
 * (lending badge, new/sample badge, title and author when the cover cannot be loaded).
 */
package com.bn.nook.drawable;

import com.bn.nook.model.product.Product;

public class BadgeInfo {

    private final Product mProduct;
    private final boolean mLendingInfo;
    private final boolean mStandardBadges;
    private final boolean mTitleAuthor;

    private BadgeInfo(Product product, boolean lendingInfo, boolean standardBadges, boolean titleAuthor) {
        mProduct = product;
        mLendingInfo = lendingInfo;
        mStandardBadges = standardBadges;
        mTitleAuthor = titleAuthor;
    }

    public Product getProduct() {
        return mProduct;
    }

    public boolean showsTitleAuthorIfImageIsUnavailable() {
        return mTitleAuthor;
    }

    /** The badge text to draw, or null for none. */
    public String getBadgeText() {
        if (mLendingInfo) {
            int state = mProduct.getLendingState();
            if (mProduct.isLent()) {
                return "Lent";
            } else if (state == Product.LENDING_STATE_BORROWED) {
                return "Borrowed";
            } else if (state == Product.LENDING_STATE_PENDINGBORROW
                    || state == Product.LENDING_STATE_PENDINGVIEWED) {
                return "LendMe offer";
            }
        }
        if (mStandardBadges) {
            if (mProduct.isSample()) {
                return "Sample";
            } else if (mProduct.isNew()) {
                return "New";
            }
        }
        return null;
    }

    public static class Builder {

        private boolean mLendingInfo;
        private boolean mStandardBadges;
        private boolean mTitleAuthor;

        public Builder showLendingInfo() {
            mLendingInfo = true;
            return this;
        }

        public Builder showStandardBadgeInfo() {
            mStandardBadges = true;
            return this;
        }

        public Builder showTitleAuthorIfImageIsUnavailable() {
            mTitleAuthor = true;
            return this;
        }

        public BadgeInfo create(Product product) {
            return new BadgeInfo(product, mLendingInfo, mStandardBadges, mTitleAuthor);
        }
    }
}

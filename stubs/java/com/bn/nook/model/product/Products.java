/*
 * Stand-in for the device platform library's Products: builds products from rows of the
 * device library (the locker, MediaStore$Docs.Products).
 */
package com.bn.nook.model.product;

import android.database.Cursor;

public class Products {

    public static Product newLockerProductFromCursorAtPosition(Cursor c, int position) {
        c.moveToPosition(position);
        Product p = new Product();
        p.mEan = c.getString(c.getColumnIndexOrThrow("ean"));
        p.mTitle = c.getString(c.getColumnIndexOrThrow("title"));
        p.mAuthor = c.getString(c.getColumnIndexOrThrow("authors"));
        p.mThumbImageUri = c.getString(c.getColumnIndexOrThrow("thumb_image"));
        p.mProductType = c.getInt(c.getColumnIndexOrThrow("product_type"));
        p.mLendingState = c.getInt(c.getColumnIndexOrThrow("lending_state"));
        p.mIsNew = c.getInt(c.getColumnIndexOrThrow("isNew")) == 1;
        p.mIsSample = c.getInt(c.getColumnIndexOrThrow("isSample")) == 1;
        return p;
    }
}

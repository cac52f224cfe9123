/*
 * Stand-in for the device framework's addition to MediaStore: the URI of the device library
 * ("locker") products table, served by the stand-in locker provider.
 */
package android.provider;

import android.net.Uri;

public final class MediaStore$Docs {

    public static final class Products {
        public static final Uri INTERNAL_CONTENT_URI = Uri.parse("content://com.bn.nook.locker/products");
    }
}

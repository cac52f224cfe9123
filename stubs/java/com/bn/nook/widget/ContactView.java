/*
 * Stand-in for the device platform library's ContactView: a contact's picture, loaded from its
 * URL in the background and kept in a URL-keyed cache. A picture that cannot be loaded leaves a
 * blank placeholder. ProductView loads its covers through the same cache.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bn.nook.model.ContactInfo;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactView extends View {

    /** URL -> Bitmap, or NONE while loading or after a failed load. */
    private static final Map<String, Object> sImages = new ConcurrentHashMap<String, Object>();
    private static final Object NONE = new Object();

    private String mPictureUrl;

    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContactInfo(ContactInfo info) {
        mPictureUrl = info.getPictureUrl();
        invalidate();
    }

    public static void clearCache(String pictureUrl) {
        if (pictureUrl != null) {
            sImages.remove(pictureUrl);
        }
    }

    /** The cached image of url, or null; starts loading it when unknown and redraws view when loaded. */
    static Bitmap getImage(final String url, final View view) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Object image = sImages.putIfAbsent(url, NONE);
        if (image == null) {
            Thread loader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URLConnection conn = new URL(url).openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        try (InputStream in = conn.getInputStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            if (bitmap != null) {
                                sImages.put(url, bitmap);
                                view.postInvalidate();
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.d("ContactView", "image not loaded: " + url + ": " + e);
                    }
                }
            });
            loader.setDaemon(true);
            loader.start();
        }
        return image instanceof Bitmap ? (Bitmap) image : null;
    }

    static void drawImage(Canvas canvas, Bitmap bitmap, int width, int height) {
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        Bitmap bitmap = getImage(mPictureUrl, this);
        if (bitmap != null) {
            drawImage(canvas, bitmap, getWidth(), getHeight());
        }
    }
}

/*
 * Stand-in for the device platform library's ProductView: a product's cover, loaded once the
 * application has wired the image downloader. Until a cover is loaded it shows a blank
 * placeholder, or the title and author when the BadgeInfo asks for them, plus the badge text.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.Product;

public class ProductView extends View {

    private static Context sImageDownloader;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BadgeInfo mBadgeInfo;
    private int mShadowType;

    public ProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Covers are downloaded only after the application has set the downloader. */
    public static void setImageDownloader(Context context) {
        sImageDownloader = context.getApplicationContext();
    }

    public void setBadgeInfo(BadgeInfo badgeInfo) {
        mBadgeInfo = badgeInfo;
        invalidate();
    }

    /** 0: no shadow; otherwise a drop shadow of that many pixels times two. */
    public void setShadowType(int shadowType) {
        mShadowType = shadowType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int shadow = mShadowType * 2;
        int w = getWidth() - shadow;
        int h = getHeight() - shadow;
        if (shadow > 0) {
            mPaint.setColor(Color.GRAY);
            canvas.drawRect(shadow, shadow, w + shadow, h + shadow, mPaint);
        }
        mPaint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, w, h, mPaint);
        if (mBadgeInfo == null) {
            return;
        }
        Product product = mBadgeInfo.getProduct();
        Bitmap cover = sImageDownloader != null ? ContactView.getImage(product.getThumbImageUri(), this) : null;
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(Math.max(10, w / 10));
        if (cover != null) {
            ContactView.drawImage(canvas, cover, w, h);
        } else if (mBadgeInfo.showsTitleAuthorIfImageIsUnavailable()) {
            canvas.drawText(String.valueOf(product.getTitle()), 4, mPaint.getTextSize() + 4, mPaint);
            canvas.drawText(String.valueOf(product.getAuthor()), 4, 2 * mPaint.getTextSize() + 8, mPaint);
        }
        String badge = mBadgeInfo.getBadgeText();
        if (badge != null) {
            canvas.drawText(badge, 4, h - 4, mPaint);
        }
    }
}

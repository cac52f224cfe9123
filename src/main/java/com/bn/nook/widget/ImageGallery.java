package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.bn.nook.views.Gallery;
import com.lorvoro.commonui.R;

/**
 * Gallery that draws a row of position dots along its top edge.
 */
public class ImageGallery extends Gallery {
    private static final String TAG = ImageGallery.class.getSimpleName();

    /** The distance between dots. */
    private static final int DOT_SPACING = 20;

    /** The off version of the dot. */
    private static Bitmap sDotOff;

    /** The on version of the dot. */
    private static Bitmap sDotOn;

    public ImageGallery(Context ctx) {
        this(ctx, null);
    }

    public ImageGallery(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public ImageGallery(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        // If decoding runs out of memory, log it and continue without the dots.
        try {
            // The bitmaps are static and shared by all galleries, so only the first constructor
            // decodes them. If decoding fails, a later constructor tries again.
            if (sDotOff == null) {
                sDotOff = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dot_off);
            }

            if (sDotOn  == null) {
                sDotOn = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dot_on);
            }
        } catch (OutOfMemoryError ex) {
            Log.w(TAG, "OutOfMemoryError while creating bitmap resources", ex);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so that the dots sit on top of them.
        super.dispatchDraw(canvas);
        // If either bitmap failed to decode, no dots are drawn.
        if (sDotOff  != null && sDotOn  != null) {
            int selectedItem = getSelectedItemPosition();
            int     count = getCount();

            // Calculate where we're going to start drawing the dots.
            // Take half the count times the space between them and
            // subtract it from the center of the gallery.
            int startX = getCenterOfGallery() - ((count * DOT_SPACING) / 2);

            for (int i = 0; i < count; i++) {
                canvas.drawBitmap(i == selectedItem ? sDotOn : sDotOff,
                                    i * DOT_SPACING + startX, 0.0f, null);
            }
        }
    }
}

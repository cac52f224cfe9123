/*
 * Stand-in for the device platform library's Gallery: the framework's horizontal gallery, with
 * the horizontal centre of its content area available to subclasses.
 */
package com.bn.nook.views;

import android.content.Context;
import android.util.AttributeSet;

public class Gallery extends android.widget.Gallery {

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected int getCenterOfGallery() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }
}

/*
 * Stand-in for the device platform library's LearnMorePopup: a plain popup bubble with a title
 * and a description, dismissed by a touch outside it.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class LearnMorePopup extends PopupWindow {

    private final TextView mTitle;
    private final TextView mDescription;

    public LearnMorePopup(Context context, int width, boolean focusable) {
        super(new LinearLayout(context), width, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        LinearLayout content = (LinearLayout) getContentView();
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(16, 16, 16, 16);
        mTitle = new TextView(context);
        mDescription = new TextView(context);
        mTitle.setTextColor(Color.BLACK);
        mDescription.setTextColor(Color.BLACK);
        content.addView(mTitle);
        content.addView(mDescription);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    public void setTitleText(int resId) {
        mTitle.setText(resId);
    }

    public void setDescriptionText(int resId) {
        mDescription.setText(resId);
    }
}

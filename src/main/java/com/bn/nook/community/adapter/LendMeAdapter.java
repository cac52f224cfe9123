/*
 * Shared contract for the lend list adapter and its endless wrapper: click listener,
 * list-or-gallery view type, and cursor replacement.
 */
package com.bn.nook.community.adapter;

import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;

public interface LendMeAdapter extends ListAdapter {
    int VIEW_TYPE_LIST = 1;

    int VIEW_TYPE_GALLERY = 2;

    void setOnClickListener(View.OnClickListener onClickListener);

    void setViewType(int viewType);

    int getViewType();

    void changeCursor(Cursor cursor);
}

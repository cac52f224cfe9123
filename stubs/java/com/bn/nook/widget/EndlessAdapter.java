/*
 * Stand-in for the device platform library's EndlessAdapter: wraps a list adapter and adds one
 * last row while more data can be fetched (the pending row, which asks for the next page when
 * shown) or after a failed fetch (the error row, also when the fetch it just asked for failed at once).
 */
package com.bn.nook.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

    private final Context mContext;
    private final ListAdapter mWrapped;
    private final int mPendingResource;
    private final int mErrorResource;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource, int errorResource) {
        mContext = context;
        mWrapped = wrapped;
        mPendingResource = pendingResource;
        mErrorResource = errorResource;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected Context getContext() {
        return mContext;
    }

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    protected abstract boolean hasMoreData();

    protected abstract boolean hasError();

    protected abstract void onFetchMoreData();

    protected View getPendingView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
    }

    protected View getErrorView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(mErrorResource, parent, false);
    }

    private boolean isExtraRow(int position) {
        return position >= mWrapped.getCount();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (hasMoreData() || hasError() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isExtraRow(position) ? null : mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isExtraRow(position) ? -1 : mWrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isExtraRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isExtraRow(position) && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isExtraRow(position)) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (!hasError()) {
            onFetchMoreData();
        }
        // A fetch that fails at once (no service) shows the error row straight away.
        return hasError() ? getErrorView(parent) : getPendingView(parent);
    }
}

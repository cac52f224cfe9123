package com.bn.nook.community.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bn.nook.community.R;

import java.util.ArrayList;

/**
 * A CursorAdapter that presents a set of Cursor objects in a sectioned pattern.
 * 
 * Header names are configured in the constructor. Subclasses must implement the
 * bindView and newView methods to provide list item population and inflation
 * behavior.
 * 
 */
public abstract class MergeCursorAdapter extends CursorAdapter {
    
    /**
     * Marks a cursor with no rows. The cursor keeps its slot in mHeaderIndices, so indices stay
     * aligned with mCursors, but it gets no header.
     */
    private static final int NO_HEADER_REQUIRED = -1;
    private static final int VIEW_TYPE_STANDARD = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private String[] mHeaders;
    private Cursor[] mCursors;
    private ArrayList<Integer> mCursorSizes = new ArrayList<Integer>();
    /**
     * Holds one entry per cursor, in cursor order: the list position of that section's header, or
     * NO_HEADER_REQUIRED.
     */
    protected ArrayList<Integer> mHeaderIndices = new ArrayList<Integer>();
    private int mNumDisplayedHeaders;
    private Context mContext;
    
    private final String TAG = getClass().getName();
    
    /**
     * @param context
     * @param cursors
     * @param headers
     */
    public MergeCursorAdapter(Context context, Cursor[] cursors, String[] headers) {
        super(context,new MergeCursor(cursors),true);
        mCursors = cursors;
        mHeaders = headers;
        mContext = context;
        calculateIndices();
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Positions are never negative, so NO_HEADER_REQUIRED entries never match. The matching
        // index is also the section index.
        if (mHeaderIndices.lastIndexOf(position) >= 0) {
            return VIEW_TYPE_HEADER;
        }
        
        return VIEW_TYPE_STANDARD;
    }
    
    @Override
    public int getCount() {
        // Returns the merged rows plus one header for each non-empty cursor. For example, sizes 2,
        // 0 and 3 give 5 + 2 = 7.
        return super.getCount() + mNumDisplayedHeaders;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        
        switch (getItemViewType(position)) {
            case VIEW_TYPE_STANDARD:
                if (!getCursor().moveToPosition(calculateTrueCursorPosition(position))) {
                    throw new IllegalStateException ("couldn't move cursor to position " + calculateTrueCursorPosition(position));
                }
                
                if (view == null) {
                    view = newView(mContext, getCursor(), parent);
                } 
                
                bindView(view, mContext, getCursor());
                break;
            case VIEW_TYPE_HEADER:
                if (view == null) {
                    view = createHeaderView();
                }
                
                int sectionIndex = mHeaderIndices.lastIndexOf(position);
                // mCursorSizes is indexed per cursor like mHeaderIndices, so this is the row count
                // of this header's own section.
                int numItems = mCursorSizes.get(sectionIndex);
                String headerText = getHeaderText(sectionIndex, numItems);
                if (showHeaderCount(sectionIndex, numItems)) {
                    headerText += " (" + numItems + ")";
                }
                ((TextView) view).setText(headerText);
                break;
        }
        return view;
    }
    
    /**
     * Inflate and initialize the layout for a header view
     */
    private View createHeaderView() {
        TextView header = (TextView)LayoutInflater.from(mContext).inflate(R.layout.header_item, null);
        header.setId(R.id.header);
        return header;
    }
    
    /**
     * Calculate the index to use against the MergeCursor to obtain the correct
     * entry data (skipping over header items)
     * 
     * @param position
     * @return the true position to use against the MergeCursor
     */
    private int calculateTrueCursorPosition(int position) {
        
        // iterate through all header indices. If they're below the incoming position,
        // (and the header is actually being displayed), decrement the position.
        int ret = position;
        // Displayed headers are in ascending order, so the scan stops at the first one past
        // position. For example, sizes 2 and 3 put headers at 0 and 3, and position 5 passes both
        // and maps to merged row 3, the second row of the second cursor.
        for (int headerIndex : mHeaderIndices) {
            if(headerIndex > position) {
                break;
            }
            
            if(headerIndex != NO_HEADER_REQUIRED) { 
                ret--;
            }
        }
        return ret;
    }
 
    @Override
    public void onContentChanged() {
        // Recomputed before super, so header positions and counts match the new data once super
        // requeries and the list is notified.
        calculateIndices();
        super.onContentChanged();
    }
    
    /**
     * Calculate the indices to use for header positions and cursor sizes
     */
    private void calculateIndices() {
        mCursorSizes = new ArrayList<Integer>();
        mHeaderIndices = new ArrayList<Integer>();
        mNumDisplayedHeaders = 0;
        
        int indexCounter = 0;
        getCursor().moveToPosition(-1);
        
        for (Cursor c : mCursors) {
            // Each cursor is requeried so the sizes reflect current data. This runs from the
            // constructor and on every content change.
            c.requery();
            int headerIndex;
            int numItems = c.getCount();
            if (numItems > 0) { 
                headerIndex = indexCounter;
            } else {
                headerIndex = NO_HEADER_REQUIRED;
            }
            
            mCursorSizes.add(numItems);
            mHeaderIndices.add(headerIndex);
            

            if (numItems > 0) {
                mNumDisplayedHeaders++;
                indexCounter ++;
                // The next header sits after this header and its rows. For example, a 2-row
                // section with its header at 0 puts the next header at 3.
                indexCounter += numItems;
            }
            
        }
    }
    
    /**
     * Figure out which cursor index the cursor is currently pointed.
     * Used to figure out the correct header name
     * 
     * @return a zero based index into the mCursors array
     */ 
    protected int currentCursorIndex() {
        // Maps the merged cursor's row to its section by running totals. With sizes 2 and 3, rows
        // 0-1 give 0 and rows 2-4 give 1. Empty cursors add nothing and are never returned, and -1
        // means the row lies past every cursor.
        int cursorPosition = getCursor().getPosition();
        int runningTotal = 0;
        for (int i = 0; i < mCursorSizes.size(); i++) {
            runningTotal += mCursorSizes.get(i); 
            if(cursorPosition < runningTotal) {
                return i;
            }
        }
        return -1;
    }
    
   /**
    * Override if you want some custom header text.
    * 
    * @param index - the zero based index of the header
    * @return the header text to present for the given index
    */
    protected String getHeaderText(int index, int numItems) {
        // index is the cursor's position in the array, so headers needs an entry for every cursor.
        return mHeaders[index];
    }
    
    /**
     * Override if you want to tell this adapter to not show the number of items
     * in the section.  Example: Header text (1)
     * 
     * @param index
     * @param numItems
     * @return true if item count should be appended to header title
     */
    protected boolean showHeaderCount(int index, int numItems) {
        return true;
    }

}

package com.bn.nook.views;

import android.util.SparseArray;
import android.view.View;

/**
 * Holds detached views keyed by position so a ViewGroup can reuse them.
 */
public class RecycleBin {
        private final RecyclableViewGroup viewGroup;
        
        /**
         * Construct a new RecycleBin.
         * 
         * @param viewGroup The ViewGroup that's recycling its views, used to
         *        properly delete them from the ViewGroup when the bin is cleared.
         */
        public RecycleBin(RecyclableViewGroup viewGroup) {
            this.viewGroup = viewGroup;
        }
        
        /**
         * Holds at most one view per position. A put on a position that is already filled replaces
         * the earlier view, which is then not removed by clear().
         */
        private SparseArray<View> scrapHeap = new SparseArray<View>();
        
        /** Stores a view for the given position. */
        public void put(int position, View v) {
            scrapHeap.put(position, v);
        }
        
        public int size() {
            return scrapHeap.size();
        }
        
        /** Returns the view for the given position and removes it from the bin. */
        public View get(int position) {
            View result = scrapHeap.get(position);
            // A missing position returns null and leaves the bin unchanged.
            if (result != null) {
                scrapHeap.delete(position);
            }
            return result;
        }
        
        /** Returns the view for the given position without removing it. */
        public View peek(int position) {
            return scrapHeap.get(position);
        }
        
        /** Clears the scrap heap. */
        public void clear() {
            final int count = scrapHeap.size();
            for (int i = 0; i < count; i++) {
                // Views in the bin are detached, so they are removed with removeDetachedView and
                // without animation.
                final View view = scrapHeap.valueAt(i);
                if (view != null) {
                    viewGroup.removeDetachedView(view, false);
                }
            }
            // Emptied only after the loop, because deleting entries while walking by index would
            // shift the indices.
            scrapHeap.clear();
        }
        
        /** 
         * @param v
         * @return Returns true if the given view was found in the recycle bin.
         */
        public boolean containsView(View v) {
            // Compares by reference and scans every entry.
            return scrapHeap.indexOfValue(v) >= 0;
        }
        
        /**
         * The interface for ViewGroups whose views can be recycled. The bin calls
         * back into the enclosing ViewGroup to remove detached views when it is cleared.
         */
        public interface RecyclableViewGroup {
            /**
             * Remove a detached view.
             * 
             * @param child the child to remove
             * @param animate if true, an animation is to be played for the view
             */
            void removeDetachedView(View child, boolean animate);
        }
    }

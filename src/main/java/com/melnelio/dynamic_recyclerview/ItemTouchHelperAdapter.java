package com.melnelio.dynamic_recyclerview;

/**
 * Adapter side of SimpleItemTouchHelperCallback: a row dragged one step, or a row swiped away.
 */
public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}

package com.melnelio.dynamic_recyclerview;

/**
 * Row side of SimpleItemTouchHelperCallback: told when it is picked up and when it is let go.
 */
public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}

package com.melnelio.dynamic_recyclerview;

import android.support.v7.widget.RecyclerView;

/**
 * Asks the screen's ItemTouchHelper to start dragging a row.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}

/*
 * Lets the user reorder menu buttons that InterfaceUtils loads already sorted, for the menu chosen
 * by isBaseMenu. A long press on a row hands its holder to the drag listener. Each reported move
 * swaps both the list order and the stored positionInParent values, so getData returns entries
 * whose positions match the on-screen order. update reloads the sorted list, replacing the entries
 * moved so far. The swipe-dismiss and holder selection callbacks do nothing.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.dynamic_recyclerview.ItemTouchHelperAdapter;
import com.melnelio.dynamic_recyclerview.ItemTouchHelperViewHolder;
import com.melnelio.dynamic_recyclerview.OnStartDragListener;
import com.melnelio.model.ConfigInterfaceModel;
import com.melnelio.utils.InterfaceUtils;

import java.util.Collections;
import java.util.List;

public class ConfigInterfaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {
    private boolean isBaseMenu;
    private LayoutInflater inflater;
    private List<ConfigInterfaceModel> data;
    private View.OnClickListener onClickListener;
    private OnStartDragListener onStartDragListener;
    private Context ctx;

    public ConfigInterfaceAdapter(Context ctx, boolean isBaseMenu, View.OnClickListener onClickListener, OnStartDragListener onStartDragListener) {
        this.ctx = ctx;
        this.onStartDragListener = onStartDragListener;
        this.onClickListener = onClickListener;
        inflater = LayoutInflater.from(ctx);
        this.isBaseMenu = isBaseMenu;
        // update reuses this flag, so both loads read the same menu.
        data = InterfaceUtils.getBtnsDataSorted(ctx, isBaseMenu);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.cell_config_interface, parent, false);
        v.setOnClickListener(onClickListener);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int id = data.get(position).getId();
        ItemHolder h = (ItemHolder) holder;
        h.title.setText(InterfaceUtils.getTitle(id, true));
        // The divider is hidden on the first row only.
        h.divider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        // The listener is attached on every bind so that it always refers to this holder.
        h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onStartDragListener.onStartDrag(holder);
                return true;
            }
        });
    }

    public int getIdItem(int position) {
        int id = 0;
        try {
            // An out-of-range position or a missing list gives 0 instead of an exception.
            id = data.get(position).getId();
        } catch (Exception ignored) {
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /*--------------------------------------------------------------------------
    /*
    /* Updaters
    /*
    ---------------------------------------------------------------------------*/

    public void update() {
        data = InterfaceUtils.getBtnsDataSorted(ctx, isBaseMenu);
        notifyDataSetChanged();
    }

    /*------------------------------------------------------------------------------
    /*
    /* Move's
    /*
    ------------------------------------------------------------------------------*/

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The two entries trade positionInParent values before the list swap, so each value stays
        // with its screen slot. If the item at 0 has 5 and the item at 1 has 7, after the move the
        // item now at index 1 carries 7 and the one at index 0 carries 5.
        int temp = data.get(fromPosition).getPositionInParent();
        data.get(fromPosition).setPositionInParent(data.get(toPosition).getPositionInParent());
        data.get(toPosition).setPositionInParent(temp);

        Collections.swap(data, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /*--------------------------------------------------------------------------
    /*
    /* ViewHolder's
    /*
    ---------------------------------------------------------------------------*/

    class ItemHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView title;
        View divider;

        public ItemHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }

    /*--------------------------------------------------------------------------
    /*--------------------------------------------------------------------------
    /* Getters
    /*--------------------------------------------------------------------------*/

    public List<ConfigInterfaceModel> getData() {
        // Returns the held list itself, including the order and positions changed by dragging.
        return data;
    }
}

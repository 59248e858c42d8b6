/*
 * Single-choice list for a dialog. setData wraps plain strings in ItemModel entries that each
 * carry a selected flag. Each row shows its text and a checked or unchecked radio icon.
 * setSelectedItem moves the flag and rebinds only the rows whose state changed. Row clicks go to
 * the listener given at construction, which receives the row view.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ChoiseDialogAdapter extends RecyclerView.Adapter<ChoiseDialogAdapter.Holder> {
    private List<ItemModel> data;
    private int theme = 0;
    private LayoutInflater inflater;
    private View.OnClickListener onClickListener;

    public ChoiseDialogAdapter(Context ctx, int theme, View.OnClickListener onClickListener) {
        inflater = LayoutInflater.from(ctx);
        this.theme = theme;
        this.onClickListener = onClickListener;
    }

    public void setData(String[] _data, int selectedItem) {
        this.data = new ArrayList<>();
        for (String str : _data) {
            data.add(new ItemModel(str));
            // Marks only the entry whose index equals selectedItem, so selectedItem 1 over three
            // strings selects the second. A value of -1 or one out of range leaves none selected,
            // and no change notification is sent here.
            data.get(data.size() - 1).isSelected = data.size() - 1 == selectedItem;
        }
    }

    public int getSelectedItem() {
        // Returns the first selected index, or -1 when nothing is selected or there is no data.
        if (data != null && data.size() > 0) for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isSelected) return i;
        }
        return -1;
    }

    public void setSelectedItem(int position) {
        // Asking for the position that is already selected does nothing. Otherwise the old
        // selection is cleared and rebound, then the new one is set and rebound: moving from 1 to
        // 3 notifies rows 1 and 3, and a position outside the list just clears the selection.
        if (data != null && position != getSelectedItem()) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).isSelected)
                    notifyItemChanged(i);
                data.get(i).isSelected = false;
                if (i == position) {
                    data.get(i).isSelected = true;
                    notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = inflater.inflate(R.layout.cell_choise_dialog, parent, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the listener is null, clicks are ignored; otherwise it is handed the row view
                // itself.
                if (onClickListener != null)
                    onClickListener.onClick(v);
            }
        });
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.text.setText(data.get(position).text);
        holder.check.setImageDrawable(ImageUtils.getVecorDrawable(inflater.getContext(), data.get(position).isSelected ? R.drawable.ic_radio_button_checked_25dp : R.drawable.ic_radio_button_unchecked_25dp));
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /*--------------------------------------------------------------------------
    /*--------------------------------------------------------------------------
    /* Holder
    /*--------------------------------------------------------------------------*/
    class Holder extends RecyclerView.ViewHolder {
        View divider;
        ImageView check;
        TextView text;

        public Holder(View itemView) {
            super(itemView);
            check = (ImageView) itemView.findViewById(R.id.check);
            text = (TextView) itemView.findViewById(R.id.text);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /*--------------------------------------------------------------------------
    /*--------------------------------------------------------------------------
    /* Model
    /*--------------------------------------------------------------------------*/
    public class ItemModel {
        String text;
        boolean isSelected;

        public ItemModel(String text) {
            this.text = text;
            this.isSelected = false;
        }
    }
}

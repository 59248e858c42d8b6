/*
 * Builds a home menu list from button configuration loaded through InterfaceUtils. Each entry's id
 * is both the row's identity and the key for its color, counter and title. An entry with id -3
 * becomes a status cell with its own layout that is never bound; all other entries become item
 * cells. Every row shares the one click listener given to the constructor. update reloads the
 * whole list, while updateNum only rebinds rows whose id has a counter.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.model.ConfigInterfaceModel;
import com.melnelio.utils.InterfaceUtils;

import java.util.List;
import java.util.regex.Pattern;

public class BaseMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private List<ConfigInterfaceModel> data;
    private View.OnClickListener onClickListener;
    private Context ctx;

    public BaseMenuAdapter(Context ctx, View.OnClickListener onClickListener) {
        this.ctx = ctx;
        this.onClickListener = onClickListener;
        inflater = LayoutInflater.from(ctx);
        data = InterfaceUtils.getBtnsForMenu(ctx, true);
    }

    @Override
    public int getItemViewType(int position) {
        // The id -3 is the one marker that selects the status layout. View type 0 means status and
        // 1 means item, and onCreateViewHolder and onBindViewHolder rely on the same numbers.
        if (data.get(position).getId() == -3)
            return 0;
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View v = inflater.inflate(R.layout.cell_base_menu_status, parent, false);
            v.setOnClickListener(onClickListener);
            holder = new StatusHolder(v);
        } else {
            View v = inflater.inflate(R.layout.cell_base_menu_item, parent, false);
            v.setOnClickListener(onClickListener);
            holder = new ItemHolder(v);
        }
        return holder;
    }

    @Override
    public long getItemId(int position) {
        long id = 0;
        try {
            // Any failure, such as a position outside the list, yields 0 instead of throwing.
            id = data.get(position).getId();
        } catch (Exception ignored) {
        }
        return id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != 0) {
            int id = (int) getItemId(position);
            ItemHolder h = (ItemHolder) holder;
            h.color.setBackgroundColor(InterfaceUtils.getColor(id));
            int num = InterfaceUtils.getNumForItem(ctx, id);
            // Visibility is reset on every bind because a recycled holder may still show a
            // previous row's counter or subtitle.
            h.num.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
            if (num > 0)
                h.num.setText("" + num);
            // The title string is split at a literal dollar sign, and Pattern.quote keeps it from
            // acting as a regex anchor: "A$B" gives title A and subtitle B, while a title without
            // it hides the subtitle.
            String[] text = InterfaceUtils.getTitle(id, false).split(Pattern.quote("$"));
            h.title.setText(text[0]);
            h.subtitle.setVisibility(text.length > 1 ? View.VISIBLE : View.GONE);
            if (text.length > 1)
                h.subtitle.setText(text[1]);
        }
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /*--------------------------------------------------------------------------
    /*--------------------------------------------------------------------------
    /* Updaters
    /*--------------------------------------------------------------------------*/

    public void updateNum() {
        for (int i = 0; i < getItemCount(); i++) {
            // Only rows whose id has a counter are rebound, so counts refresh without reloading
            // the list.
            if (InterfaceUtils.isWithNumber((int) getItemId(i)))
                notifyItemChanged(i);
        }
    }

    public void update() {
        data = InterfaceUtils.getBtnsForMenu(ctx, true);
        notifyDataSetChanged();
    }

    /*--------------------------------------------------------------------------
    /*
    /* Holder's
    /*
    ---------------------------------------------------------------------------*/

    private class ItemHolder extends RecyclerView.ViewHolder {
        View color;
        TextView num, title, subtitle;

        ItemHolder(View itemView) {
            super(itemView);
            color = itemView.findViewById(R.id.colorName);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            num = (TextView) itemView.findViewById(R.id.num);
        }
    }

    private class StatusHolder extends RecyclerView.ViewHolder {
        /**
         * Holds no views because status rows are skipped during binding.
         */
        StatusHolder(View itemView) {
            super(itemView);
        }
    }
}

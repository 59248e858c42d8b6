/*
 * Drives the side-drawer list: the constructor and update() load the items from
 * InterfaceUtils.getBtnsForMenu, and each bind turns an item id into its icon, title, optional
 * counter and background. Every row shares one click listener supplied by the caller. updateNum()
 * rebinds only the rows whose id InterfaceUtils reports as carrying a number, while update()
 * reloads and redraws the whole list.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.model.ConfigInterfaceModel;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.utils.InterfaceUtils;

import java.util.List;

public class DrawerMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ConfigInterfaceModel> data;
    private Context ctx;
    private LayoutInflater inflater;
    private int theme;
    private View.OnClickListener onClickListener;

    public DrawerMenuAdapter(Context ctx, int theme, View.OnClickListener onClickListener) {
        this.ctx = ctx;
        this.onClickListener = onClickListener;
        inflater = LayoutInflater.from(ctx);
        this.theme = theme;
        // The list is loaded once here, and later changes reach the adapter only through update().
        data = InterfaceUtils.getBtnsForMenu(ctx, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View cView = inflater.inflate(R.layout.cell_drawer_menu_item, viewGroup, false);
        // The same listener is attached to every row, so it receives the row view and has to work
        // out for itself which item was tapped.
        cView.setOnClickListener(onClickListener);
        RecyclerView.ViewHolder holder = new ItemHolder(cView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int idItem = getIdItem(i);
        ItemHolder h = (ItemHolder) viewHolder;
        h.ic.setImageResource(InterfaceUtils.getIc(idItem));
        h.title.setText(InterfaceUtils.getTitle(idItem, true));
        // Dividers show on exactly two rows counted from the end: with 10 items, on positions 8
        // and 5.
        h.divider.setVisibility(i == getItemCount() - 2 || i == getItemCount() - 5? View.VISIBLE : View.GONE);
        int num = InterfaceUtils.getNumForItem(ctx, idItem);
        // The counter view is hidden for zero or negative counts and filled in only when the count
        // is positive.
        h.num.setVisibility(num > 0? View.VISIBLE : View.GONE);
        if(num > 0){
            h.num.setText(num + "");
        }
        // SOS item is highlighted while an SOS is active
        if(idItem == -9){
            // Highlighted for every status other than 0 and 3, using a translucent red whose
            // opacity depends on the theme; otherwise the background is transparent.
            h.itemView.setBackgroundColor(ServiceBase.SOSState.getStatus() != 0 && ServiceBase.SOSState.getStatus() != 3?
                    theme == BaseActivity.THEME_DARK ? Color.parseColor("#50FF0000") : Color.parseColor("#70FF0000") : Color.TRANSPARENT);
        } else {
            // Other rows get the selector drawable, which also resets a recycled holder that last
            // showed the highlighted item.
            h.itemView.setBackgroundResource(R.drawable.selector);
        }
    }

    public int getIdItem(int position) {
        // Returns -1 when data is null or the position is out of range, because any exception from
        // the lookup is swallowed.
        int id = -1;
        try{
            id = data.get(position).getId();
        } catch (Exception e){}
        return id;
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        ImageView ic;
        TextView title;
        TextView num;
        View divider;

        ItemHolder(View itemView) {
            super(itemView);
            ic = (ImageView) itemView.findViewById(R.id.ic);
            title = (TextView) itemView.findViewById(R.id.title);
            divider = itemView.findViewById(R.id.divider);
            num = (TextView) itemView.findViewById(R.id.num);
        }
    }

    public void updateNum() {
        // This is a partial refresh: only rows that can show a counter are rebound, and the rest
        // are left untouched.
        for (int i = 0; i < getItemCount(); i++) {
            if(InterfaceUtils.isWithNumber(getIdItem(i))){
                notifyItemChanged(i);
            }
        }
    }

    public void update() {
        data = InterfaceUtils.getBtnsForMenu(ctx, false);
        notifyDataSetChanged();
    }
}

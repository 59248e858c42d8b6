/*
 * Lists hot orders in a booking dialog, showing date, pickup address, distance and optional extra
 * addresses on each row. addNewData merges incoming orders into the held list, skipping any whose
 * id is already present, and then notifies the view. Text colors follow the theme given to the
 * constructor. In confirm mode the select control on each row is hidden.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.model.HotOrderModel;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.utils.MTextUtils;

import java.util.ArrayList;
import java.util.List;

public class BookingOrderDialogAdapter extends BaseAdapter {
    private boolean isConfirmBooking;
    private Context context;
    private int theme;
    private List<HotOrderModel> data;

    public BookingOrderDialogAdapter(Context context, boolean isConfirmBooking, int theme) {
        this.context = context;
        this.isConfirmBooking = isConfirmBooking;
        this.theme = theme;
    }

    public void addNewData(List<HotOrderModel> data) {
        if (this.data == null)
            this.data = new ArrayList<>();

        // On the first fill the whole batch is copied with no duplicate check. Later batches are
        // filtered by id: held ids 1 and 2 plus incoming 2 and 3 adds only 3.
        if (this.data.size() <= 0)
            this.data.addAll(data);
        else {
            for (HotOrderModel model : data) {
                if (!orderAlreadyAdded(model))
                    this.data.add(model);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public HotOrderModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        // A new row is inflated on every call; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.cell_booking_order, root, false);
        HotOrderModel order = getItem(position);

        TextView title = (TextView) rowView.findViewById(R.id.cellListViewTitle);
        TextView adrA = (TextView) rowView.findViewById(R.id.adrA);
        TextView dist = (TextView) rowView.findViewById(R.id.dist);
        TextView opt = (TextView) rowView.findViewById(R.id.opt);

        // The light theme picks the light text color, and any other theme value falls back to the
        // dark one.
        title.setTextColor(context.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));
        adrA.setTextColor(context.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));
        dist.setTextColor(context.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));
        opt.setTextColor(context.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));

        title.setText(order.getDat());
        adrA.setText(order.getAdrA());
        dist.setText(order.getDist());

        // With no second address, both the value and its label are hidden. Otherwise each
        // ";[NEWLINE]" marker is turned into a line break.
        if (MTextUtils.isEmpty(order.getAdrB())) {
            opt.setVisibility(View.GONE);
            rowView.findViewById(R.id.optLabel).setVisibility(View.GONE);
        } else
            opt.setText(order.getAdrB().replace(";[NEWLINE]", "\n"));

        if (isConfirmBooking)
            rowView.findViewById(R.id.select).setVisibility(View.GONE);

        return rowView;
    }

    /*--------------------------------------------------------------------------
    /*--------------------------------------------------------------------------
    /* Utils
    /*--------------------------------------------------------------------------*/

    private boolean orderAlreadyAdded(HotOrderModel order) {
        boolean result = false;
        if (data != null)
            for (HotOrderModel model : data) {
                // A linear scan by id that stops at the first match; with no list yet it reports
                // false.
                if (model.getId() == order.getId()) {
                    result = true;
                    break;
                }
            }
        return result;
    }
}

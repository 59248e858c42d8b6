/*
 * Feeds a ListView with order rows that show the name, the description and the getNeedPorter text.
 * setData sets the list and addData extends it. Neither call notifies the view, so the caller must
 * call notifyDataSetChanged afterwards.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.model.OrderModel;

import java.util.ArrayList;
import java.util.List;

public class OrdersAdapter extends BaseAdapter{
    private Context ctx;
    private List<OrderModel> orders;

    public OrdersAdapter(Context ctx){
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return orders != null? orders.size() : 0;
    }

    @Override
    public OrderModel getItem(int position) {
        // Returns null instead of throwing when the list is null or the position is out of range,
        // because any exception is swallowed.
        OrderModel model = null;
        try{
            model = orders.get(position);
        } catch (Exception e){}
        return model;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.cell_confirm_order, parent, false);

        TextView smallTopText = (TextView) rowView.findViewById(R.id.smallTopText);
        TextView titleView = (TextView) rowView.findViewById(R.id.title);
        TextView subtitle = (TextView) rowView.findViewById(R.id.subtitle);

        // Передаем данные из массива в TextView
        OrderModel model = getItem(position);
        smallTopText.setText(model.getName());
        titleView.setText(model.getDescr());
        subtitle.setText(model.getNeedPorter());

        return rowView;
    }

    public void setData(List<OrderModel> orders) {
        // Keeps the caller's list itself, so a later addData appends to that same list.
        this.orders = orders;
    }

    public void addData(List<OrderModel> orders) {
        if(this.orders == null){
            // Created lazily so that addData works even before any setData call.
            this.orders = new ArrayList<>();
        }
        this.orders.addAll(orders);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}

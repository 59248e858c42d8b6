/*
 * Backs a dialog list of hot orders, with each row showing a title, two addresses and a distance
 * in a text colour that depends on the theme. New batches arrive through addNewData, which merges
 * them by order id so that an order already present is not listed twice, and then refreshes the
 * list.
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

import java.util.ArrayList;
import java.util.List;

public class HotOrdersDialogAdapter extends BaseAdapter {
    private List<HotOrderModel> data;
    private Context context;
    private LayoutInflater inflater;
    private int theme;

    public HotOrdersDialogAdapter(Context context, int theme) {
        this.context = context;
        this.theme = theme;
        inflater = LayoutInflater.from(context);
    }

    public void addNewData(List<HotOrderModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        // While the list is empty, the whole batch is copied as is, so ids repeated inside that
        // first batch are kept.
        if (this.data.size() <= 0) {
            this.data.addAll(data);
        } else {
            // Each check also sees orders added earlier in this same loop: merging the batch [5,
            // 5, 7] into a list holding [7] adds a single 5.
            for (HotOrderModel model : data) {
                if (!orderAlreadyAdded(model)) {
                    this.data.add(model);
                }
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.cell_hot_order, parent, false);
        HotOrderModel model = getItem(position);
        TextView title = (TextView) v.findViewById(R.id.cellListViewTitle);
        TextView adrA = (TextView) v.findViewById(R.id.adrA);
        TextView adrB = (TextView) v.findViewById(R.id.adrB);
        TextView dist = (TextView) v.findViewById(R.id.dist);
        // The light theme uses light_base_text_color, and every other theme value falls back to
        // dark_base_text_color.
        title.setTextColor(context.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));
        adrA.setTextColor(context.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));
        adrB.setTextColor(context.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));
        dist.setTextColor(context.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));

        title.setText(model.getDat());
        adrA.setText(model.getAdrA());
        adrB.setText(model.getAdrB());
        dist.setText(model.getDist());
        return v;
    }

    private boolean orderAlreadyAdded(HotOrderModel order) {
        // A linear scan by id that stops at the first match; it returns false when the list is
        // null or empty.
        boolean alreadyAdded = false;
        if (data != null) {
            for (HotOrderModel model : data) {
                if (model.getId() == order.getId()) {
                    alreadyAdded = true;
                    break;
                }
            }
        }
        return alreadyAdded;
    }
}
